/*
 * Tests the log-analysis controller by driving its real JavaFX layouts on the FX application
 * thread. Each test writes a zip holding logger.txt, with a matching .md5 file beside it, into a
 * temporary directory. It then loads subWindow.fxml, points the controller at the zip and fires
 * Reload. After that it selects features, checks sub-features, toggles all or searches, and reads
 * back the log and summary text areas. Every node access goes through fx, which blocks the test
 * thread until the FX thread has produced the result.
 */
package elnevia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.codec.digest.DigestUtils;
import org.controlsfx.control.CheckListView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SuiteControllerTest {

    /**
     * Sample logger text with two features, System and Network, in that order. The first line
     * inside each tag is the name. System has sub-features meminfo and cpu(0), and Network has
     * ifconfig, whose loopback and eth1 lines later tests expect to stay out of the summary.
     */
    static final String LOGGER =
            "<ltq_feature>\nSystem\n<ltq_feature_version>\n1.0\n</ltq_feature_version>\n"
            + "<ltq_sub_feature>\nmeminfo\nMemTotal: 1000 kB\nMemFree: 500 kB\nBuffers: 10 kB\n</ltq_sub_feature>\n"
            + "<ltq_sub_feature>\ncpu(0)\nprocessor 0\n</ltq_sub_feature>\n</ltq_feature>\n"
            + "<ltq_feature>\nNetwork\n"
            + "<ltq_sub_feature>\nifconfig\nifconfig -a\neth0 Link encap:Ethernet\ninet addr:10.0.0.1\n"
            + "lo Link encap:Local Loopback\ninet addr:127.0.0.1\neth1 Link encap:Ethernet\nUP BROADCAST\n"
            + "</ltq_sub_feature>\n</ltq_feature>\n";

    /**
     * A fresh directory for each test, so writeZip can reuse the name diag without clashing across
     * tests.
     */
    @TempDir
    Path dir;
    /**
     * Set by open; node and every helper built on it read this loader's namespace, so open must
     * run first.
     */
    FXMLLoader loader;
    SuiteController ctl;

    @BeforeAll
    static void startFx() {
        // startup throws IllegalStateException when the toolkit is already running, which is
        // ignored so this works whatever ran before.
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        // Keeps the FX thread alive after a test closes its last window, so later runLater calls
        // still execute.
        Platform.setImplicitExit(false);
    }

    /**
     * Runs the task on the FX thread and waits up to 20 seconds for it. A thrown exception or
     * failed assertion comes back wrapped in an ExecutionException, and a hang ends in a
     * TimeoutException. Calling it from the FX thread itself would block that thread until the
     * timeout.
     */
    static <T> T fx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    File writeZip(String name, String logger) throws Exception {
        File zip = dir.resolve(name + ".zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The archive has one entry named logger.txt.
            out.putNextEntry(new ZipEntry("logger.txt"));
            out.write(logger.getBytes(StandardCharsets.UTF_8));
        }
        // Hashes the zip only after the try block has closed the stream, so the digest covers the
        // finished archive; the line is the hex digest, two spaces and the zip's file name.
        Files.writeString(dir.resolve(name + ".md5"), DigestUtils.md5Hex(Files.readAllBytes(zip.toPath())) + "  " + zip.getName() + "\n");
        return zip;
    }

    <T> T node(String id) {
        // Unchecked cast: a wrong type argument fails with ClassCastException where the result is
        // used, not here.
        return (T) loader.getNamespace().get(id);
    }

    VBox lists() {
        // The lists live in the first child of the StackPane sp; the VBox holds the toggle-all
        // CheckBox at 0, features at 1 and sub-features at 2.
        return (VBox) this.<StackPane>node("sp").getChildren().get(0);
    }

    ListView<String> features() {
        return (ListView<String>) lists().getChildren().get(1);
    }

    CheckListView<String> subFeatures() {
        return (CheckListView<String>) lists().getChildren().get(2);
    }

    String log() {
        return this.<TextArea>node("taLog").getText();
    }

    String summary() {
        return this.<TextArea>node("taFiltered").getText();
    }

    /** Loads the log-analysis layout with its controller and opens the zip through Reload. */
    void open(String logger) throws Exception {
        File zip = writeZip("diag", logger);
        fx(() -> {
            loader = new FXMLLoader(SuiteController.class.getResource("subWindow.fxml"));
            Parent root = loader.load();
            // Attaches the root to a scene without showing any window.
            new Scene(root);
            ctl = loader.getController();
            // Set directly before firing Reload, which opens the zip named by this field.
            ctl.selectedFile = zip;
            ctl.btnReloadSubWin.fire();
            return null;
        });
    }

    /** Opens the zip, selects the feature System and checks its sub-feature meminfo. */
    void openAndCheckMeminfo() throws Exception {
        open(LOGGER);
        fx(() -> {
            // Index 0 is System, whose first sub-feature is meminfo.
            features().getSelectionModel().select(0);
            subFeatures().getCheckModel().check(0);
            return null;
        });
    }

    @Test
    void startShowsMainWindowWithVersion() throws Exception {
        Stage stage = fx(() -> {
            Stage s = new Stage();
            new Main().start(s);
            return s;
        });
        assertEquals("System Analyzer", stage.getTitle());
        // The lookup runs inside fx because scene nodes belong to the FX thread.
        assertEquals("ver. 1.0", fx(() -> ((Label) stage.getScene().lookup("#labelVer")).getText()));
        fx(() -> { stage.close(); return null; });
    }

    @Test
    void logAnalysisButtonOpensItsWindow() throws Exception {
        Window win = fx(() -> {
            // The first node with style class button in SuiteCenter is taken as the log-analysis
            // button; the window is then found by title, and get throws if none is open.
            Parent root = FXMLLoader.load(SuiteController.class.getResource("SuiteCenter.fxml"));
            ((Button) root.lookupAll(".button").iterator().next()).fire();
            return Window.getWindows().stream()
                    .filter(w -> "Log Analysis Window".equals(((Stage) w).getTitle())).findFirst().get();
        });
        assertEquals(320, win.getX());
        fx(() -> { win.hide(); return null; });
    }

    @Test
    void teratermButtonStartsTheTool() throws Exception {
        // Requires the STUB_LOG environment variable; the lines already in that file are counted
        // so only a newly added line counts.
        Path stubLog = Path.of(System.getenv("STUB_LOG"));
        long before = Files.exists(stubLog) ? Files.readAllLines(stubLog).size() : 0;
        fx(() -> {
            FXMLLoader main = new FXMLLoader(SuiteController.class.getResource("SuiteCenter.fxml"));
            main.load();
            ((Button) main.getNamespace().get("teraterm")).fire();
            return null;
        });
        // the stand-in keeps running like the tool, so the window must not wait for it
        for (int i = 0; i < 100 && (!Files.exists(stubLog) || Files.readAllLines(stubLog).size() == before); i++) {
            Thread.sleep(100);
        }
        List<String> lines = Files.readAllLines(stubLog);
        // Exactly one line must have been added, and it must read teraterm.
        assertEquals(before + 1, lines.size());
        assertEquals("teraterm", lines.get(lines.size() - 1));
    }

    @Test
    void openingZipListsFeatures() throws Exception {
        open(LOGGER);
        // Features are listed in the order they appear in logger.txt.
        assertEquals(List.of("System", "Network"), fx(() -> List.copyOf(features().getItems())));
        assertEquals("diag.zip", fx(() -> this.<Label>node("labelFileName").getText()));
    }

    @Test
    void md5CheckComparesWithTheFileBeside() throws Exception {
        File zip = writeZip("diag", LOGGER);
        // md5Check is private, so it is reached through reflection; it returns 0 when the digest
        // matches the .md5 file and 1 once that file is emptied.
        Method md5Check = SuiteController.class.getDeclaredMethod("md5Check", File.class);
        md5Check.setAccessible(true);
        assertEquals(0, md5Check.invoke(new SuiteController(), zip));
        Files.writeString(dir.resolve("diag.md5"), "");
        assertEquals(1, md5Check.invoke(new SuiteController(), zip));
    }

    @Test
    void reloadReplacesTheFeatureLists() throws Exception {
        open(LOGGER);
        // Overwrites diag.zip and its .md5 while the window is open, so Reload must read the file
        // again.
        writeZip("diag", "<ltq_feature>\nOther\n<ltq_sub_feature>\nx\ny\n</ltq_sub_feature>\n</ltq_feature>\n");
        fx(() -> { ctl.btnReloadSubWin.fire(); return null; });
        // Reload has to replace the old lists rather than stack a second VBox in sp.
        assertEquals(1, (int) fx(() -> this.<StackPane>node("sp").getChildren().size()));
        assertEquals(List.of("Other"), fx(() -> List.copyOf(features().getItems())));
    }

    @Test
    void selectingFeatureListsSubFeaturesWithTheirChecks() throws Exception {
        openAndCheckMeminfo();
        List<Throwable> thrown = new ArrayList<>();
        fx(() -> {
            // Collects exceptions thrown by selection listeners while switching features with a
            // sub-feature selected; the handler is cleared again in the next fx call.
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e));
            subFeatures().getSelectionModel().select(0);
            features().getSelectionModel().select(1);
            return null;
        });
        assertEquals(List.of("ifconfig"), fx(() -> List.copyOf(subFeatures().getItems())));
        fx(() -> {
            features().getSelectionModel().select(0);
            Thread.currentThread().setUncaughtExceptionHandler(null);
            return null;
        });
        assertEquals(List.of(), thrown);
        assertEquals(List.of("meminfo", "cpu(0)"), fx(() -> List.copyOf(subFeatures().getItems())));
        // meminfo's check survives leaving System and coming back, while cpu(0) stays unchecked.
        assertTrue(fx(() -> subFeatures().getCheckModel().isChecked(0)));
        assertFalse(fx(() -> subFeatures().getCheckModel().isChecked(1)));
    }

    @Test
    void checkingSubFeatureShowsItsLogAndSummary() throws Exception {
        openAndCheckMeminfo();
        // Each shown sub-feature starts with its name between five and four hash marks.
        assertTrue(fx(this::log).startsWith("#####meminfo####\nMemTotal: 1000 kB\n"));
        assertTrue(fx(this::summary).startsWith("Diagnosis Summary"));
        assertTrue(fx(this::summary).contains("MemTotal: 1000 kB\nMemFree: 500 kB\n"));
        fx(() -> { subFeatures().getCheckModel().clearCheck(0); return null; });
        // Clearing the only check empties the log.
        assertEquals("", fx(this::log));
        assertFalse(fx(this::summary).contains("MemTotal"));
    }

    @Test
    void selectingSubFeatureSelectsItsNameInLog() throws Exception {
        open(LOGGER);
        String selected = fx(() -> {
            features().getSelectionModel().select(0);
            subFeatures().getCheckModel().check(0);
            // Both sub-features are checked so that cpu(0) appears in the log before it is
            // selected in the list.
            subFeatures().getCheckModel().check(1);
            subFeatures().getSelectionModel().select(1);
            return this.<TextArea>node("taLog").getSelectedText();
        });
        assertEquals("cpu(0)", selected);
    }

    @Test
    void toggleAllShowsEveryLogOnceAndClears() throws Exception {
        openAndCheckMeminfo();
        fx(() -> { ((CheckBox) lists().getChildren().get(0)).fire(); return null; });
        assertTrue(fx(this::log).contains("#####cpu(0)####") && fx(this::log).contains("#####ifconfig####"));
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of headings; for example, one heading at the start gives an empty part and the
        // rest, 2 minus 1 = 1.
        assertEquals(1, fx(this::summary).split("Diagnosis Summary", -1).length - 1);
        fx(() -> { ((CheckBox) lists().getChildren().get(0)).fire(); return null; });
        assertEquals("", fx(this::log));
        assertEquals("", fx(this::summary));
    }

    @Test
    void searchSelectsMatchesBothWaysAndIgnoresEmptyKeyword() throws Exception {
        open(LOGGER);
        fx(() -> { ((CheckBox) lists().getChildren().get(0)).fire(); return null; });
        String text = fx(this::log);
        // The log holds exactly three kB matches, all from meminfo: MemTotal, MemFree and Buffers.
        int first = text.indexOf("kB"), second = text.indexOf("kB", first + 1), third = text.indexOf("kB", second + 1);
        TextArea ta = node("taLog");
        Callable<Integer> next = () -> { ctl.btnNext.fire(); return ta.getSelection().getStart(); };
        Callable<Integer> prev = () -> { ctl.btnPrev.fire(); return ta.getSelection().getStart(); };
        fx(() -> { ctl.tfSearch.setText("kB"); return null; });
        // The first Next starts from the top and finds first. Prev then wraps to third and walks
        // back through second to first.
        assertEquals(List.of(first, third, second, first), List.of(fx(next), fx(prev), fx(prev), fx(prev)));
        // From first, Next steps to second and third, then wraps back to first.
        assertEquals(List.of(second, third, first), List.of(fx(next), fx(next), fx(next)));
        IndexRange kept = fx(() -> {
            // With an empty keyword, Next must leave the earlier selection untouched: first, two
            // characters long.
            ctl.tfSearch.deleteText(0, ctl.tfSearch.getLength());
            ctl.btnNext.fire();
            return ta.getSelection();
        });
        assertEquals(new IndexRange(first, first + 2), kept);
    }

    @Test
    void summaryPicksTheDiagnosisLines() throws Exception {
        // Extra checks: vm keeps the command and its value line, short holds an eLink line that
        // must not appear, and loop has eight filler lines before a port block split by a blank
        // line.
        open("<ltq_feature>\nChecks\n"
                + "<ltq_sub_feature>\nvm\ncat /proc/sys/vm/min_free_kbytes\n1024\nunrelated\n</ltq_sub_feature>\n"
                + "<ltq_sub_feature>\nshort\neLink:\t0\ncat /proc/meminfo\n</ltq_sub_feature>\n"
                + "<ltq_sub_feature>\nloop\nl1\nl2\nl3\nl4\nl5\nl6\nl7\nl8\nLoop 1/1\nport 1 ok\nport 2 fail\n\nport 3 fail\nDone\n</ltq_sub_feature>\n"
                + "</ltq_feature>\n" + LOGGER);
        fx(() -> { ((CheckBox) lists().getChildren().get(0)).fire(); return null; });
        String summary = fx(this::summary);
        assertTrue(summary.contains("cat /proc/sys/vm/min_free_kbytes\n1024\n"));
        assertTrue(summary.contains("#####loop####\nport 2 fail\n"));
        assertTrue(summary.contains("#####meminfo####\nMemTotal: 1000 kB\nMemFree: 500 kB\n"));
        assertTrue(summary.contains("ifconfig -a\neth0 Link encap:Ethernet\ninet addr:10.0.0.1\n"));
        // Lines outside the diagnosis rules must stay out, including passing ports, lines after
        // the blank line, loopback and eth1.
        assertFalse(summary.contains("eLink") || summary.contains("unrelated") || summary.contains("port 1 ok") || summary.contains("port 3")
                || summary.contains("127.0.0.1") || summary.contains("eth1"));
    }
}
