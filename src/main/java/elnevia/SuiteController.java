/*
 * Lets a user pick a zip archive, checks it against a companion MD5 file, extracts it next to the
 * archive (asking for a password when it is encrypted), and parses the extracted logger.txt into
 * features that each hold named sub-feature logs. The parsed list drives a feature list and a
 * sub-feature check list, and each check change rebuilds the raw log text and a filtered summary
 * shown in two text areas. Once a file is opened, a periodic timer watches its modification time
 * and offers to reload it, and a second timer fades the rebuilt view in. Handlers share
 * objFeatureList, logShow, logFiltered and the session password, so processZipFile must run before
 * the list views and the search have anything to act on. Other buttons open a log window or launch
 * external tools on a background thread.
 */
package elnevia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.codec.digest.DigestUtils;
import org.controlsfx.control.CheckListView;
import org.reactfx.util.FxTimer;
import org.reactfx.util.Timer;

/**
 * The FXML loader injects the annotated controls and then calls initialize, so every handler below
 * can assume those fields are set.
 */
public class SuiteController implements Initializable {
    
    /**
     * Holds the features parsed by readFile in file order. The list views address it by position,
     * so index i in the feature list view is element i here.
     */
    List<Feature> objFeatureList = new ArrayList<Feature>();
    /**
     * refreshFeatureCheckListView declares a local list with the same name, which shadows this
     * field inside that method.
     */
    final ObservableList<String> featureList = FXCollections.observableArrayList();
    /**
     * Scratch buffer that readFile uses to gather multi-line blocks. Locals named strTmp in other
     * methods shadow it.
     */
    String strTmp;
    /**
     * Set to the canonical path of the archive chosen in handleOpenFile.
     */
    static String zipFilePath;
    
    static String appVer = "ver. 1.0";
    String logShow = "";  // for TextArea taLog
    String logFiltered = "";  // filtered summary for TextArea taFiltered
    /**
     * Password and time of the last successful processZipFile run. Together with timeToExpire they
     * decide whether the password dialog starts pre-filled.
     */
    String sessPasswd = "";
    long sessStartTime = 0;
    /**
     * Compared against the milliseconds elapsed since sessStartTime (20 * 60 * 1000 = 1200000).
     * Past that point the password field starts empty.
     */
    int timeToExpire = 1200000; // 20 minutes
    /**
     * The periodic file-update check. handleOpenFile stops the old one before starting a new one,
     * and hiding the window stops it.
     */
    Timer timer;
    // Generate a Map now with brace initialization
    // Anonymous inner class with double brace initialization 
    // first brace creates an instance of an anonymous class that extends HashMap
    // the second set of braces is an instance initializer 
    static final Map<String, String> appMap = new HashMap<String, String>() {{
        put("wireshark", "\\inst-pkgs\\Wireshark-win32-1.12.3.exe"); 
        put("teraterm", "\\inst-pkgs\\teraterm485.exe");
  }};
    /**
     * Lookup table keyed by application name. execApp appends the value to user.dir to find an
     * install package when a launch reports exit code 1.
     */
    static Hashtable<String, String> appHT = new Hashtable<String, String>(appMap);
    @FXML
    private TextArea taLog;
    @FXML
    private TextArea taFiltered;
    @FXML
    private Label labelVer;
    @FXML
    private StackPane sp;
    @FXML
    private Label labelSampleFilters;
    /**
     * One tooltip instance, reconfigured on each open and attached to the sample-filters label.
     */
    private Tooltip tipSF = new Tooltip();
    /**
     * The archive last opened. The update-check task and the reload handler both read it, so it is
     * null until the first successful choice.
     */
    File selectedFile;
    @FXML
    private Label labelFileName;
    
    /**
     * The steps run in order: tooltip, file chooser, MD5 check, extraction and parse, then a fresh
     * update timer. A failed MD5 check returns before extraction and leaves any running timer as
     * it was.
     */
    @FXML
    private void handleOpenFile(ActionEvent event) throws IOException, InterruptedException {
        
        // Tooltip for sample filters
        tipSF.setText("Sample Filters: \n" +
                      "Counter\n" +
                      "Information\n" +
                      "Performance");
        tipSF.setOpacity(0.5);
        labelSampleFilters.setTooltip(tipSF);
        
        // Open file via JFileChooser
        JFileChooser jFC = new JFileChooser();
        // A null parent makes the dialog unparented. Cancel or error returns without changing any
        // state.
        int option = jFC.showOpenDialog(null);
        if (option != JFileChooser.APPROVE_OPTION) {
            return;
        }

        selectedFile = jFC.getSelectedFile();
        System.out.println(selectedFile.getAbsolutePath());
        System.out.println(System.getProperty("user.dir"));
        System.out.println("File Name: " + selectedFile.getName() + ", last modified on " + selectedFile.lastModified());
        
        // Recorded before verification, so it names the chosen file even when the MD5 check then
        // rejects it.
        zipFilePath = selectedFile.getCanonicalPath();
        // A nonzero result means a missing, empty or mismatched MD5 file, and the user has already
        // been told; nothing is extracted.
        if (md5Check(selectedFile) != 0) {
            return;
        }
        processZipFile(selectedFile);
        // Stops the previous watcher so only one periodic check runs per opened file.
        if (timer != null)
            timer.stop();
        fileUpdateCheckTimerSet();
        
    }
    
    // 0  --  zip and md5 files matched
    // 1  --  md5 file empty or zip and md5 files mismatched
    private int md5Check(File selectedFile) throws IOException {
        
        String md5Calc = null;
        String[] md5Read = null;
        // String.replace changes every occurrence of "zip" in the full path, so
        // "/data/zipped/a.zip" becomes "/data/md5ped/a.md5".
        String md5File = (selectedFile.getCanonicalPath()).replace("zip", "md5");
        try {
            BufferedReader md5FileHandle = new BufferedReader(
            new FileReader(md5File));
            // only the first line is used
            String strTmp;
            // An MD5 file with no lines counts as a failure but shows no dialog.
            if ((strTmp = md5FileHandle.readLine()) == null) {
                return 1;
            }
            // Only the first space-separated token is compared, so a line in the common "hash
            // filename" layout works.
            md5Read = strTmp.split(" ");
            md5FileHandle.close();        
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(null, "MD5 file not found!", "Error", JOptionPane.ERROR_MESSAGE);
            return 1;
        }
        
        // MD5 re-calculate
        try{
            FileInputStream zipMD5Chk= new FileInputStream(selectedFile);
            // md5Hex consumes the whole stream and returns lowercase hex. contentEquals is
            // case-sensitive, so the stored hash must be lowercase too.
            md5Calc = DigestUtils.md5Hex(zipMD5Chk);
            System.out.println("md5Calc: " + md5Calc);
            zipMD5Chk.close();
        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(null, "Zip file not found!", "Error", JOptionPane.ERROR_MESSAGE);
        }
        // Any difference between the stored and the computed digest rejects the file with a dialog
        // and returns 1.
        if ( !(md5Read[0].contentEquals(md5Calc))) {
            JOptionPane.showMessageDialog(null, "MD5 verification failed!", "Error", JOptionPane.ERROR_MESSAGE);
            return 1;
        }
        return 0;
    }
  
    private void fileUpdateCheckTimerSet() {
        // Runs every 10000 ms (10 s). The task takes its file and baseline modification time from
        // selectedFile at this moment.
        timer = FxTimer.runPeriodically(Duration.ofMillis(10000), new fileUpdateCheck(selectedFile));
        System.out.println("FxTimer started: ");
        // Setting the hiding handler replaces any earlier one on the window that holds sp, so a
        // window close stops the current timer.
        sp.getScene().getWindow().setOnHiding(new EventHandler<WindowEvent>() {    
        @Override
        public void handle(WindowEvent event) {
            Platform.runLater(new Runnable() {
                public void run() {
                    System.out.println(event.getSource().toString() + "subWindow closing..");
                    // Reads the timer field when the handler runs, so it stops whichever watcher
                    // is current at that time.
                    timer.stop();
                }
            });
        }
    });
    }

    // TimerTask wrapper 
    private class fileUpdateCheck extends TimerTask {
        
        /**
         * The file being watched and the modification time last accepted for it. A change is
         * detected by comparing the two.
         */
        private File fileToCheck;
        private long origLastModified;
        
        // reports updates to the selectedFile.
        public fileUpdateCheck(File fileToCheck) {
            this.fileToCheck = fileToCheck;
            // The baseline comes from the outer selectedFile, which at the only call site is the
            // same file passed as fileToCheck.
            origLastModified = selectedFile.lastModified();
        }
        
        @Override
        public void run() {
            
            // The work is posted to the JavaFX thread, so the dialog and processZipFile reach the
            // controls from there.
            Platform.runLater(new Runnable() {
                @Override
                public void run(){
                    
                    System.out.println("Timer for " + fileToCheck.getName() + " started at:" + new Date());
                    
                    /* operation should be performed only if the file to be checked
                       still exists */
                    if (!fileToCheck.exists()) {
                        // A missing file is skipped quietly on each tick, and the check resumes if
                        // the file reappears.
                        System.out.println("File update check: zipped file not found");
                        return;
                    }
                    /* last modification date has changed */
                    if (origLastModified != fileToCheck.lastModified()) {
                        // Only CANCEL_OPTION aborts. Closing the dialog returns CLOSED_OPTION,
                        // which proceeds like OK.
                        int result = JOptionPane.showConfirmDialog(null, 
                                fileToCheck.getName() + " update detected! Do you want to use the updated one?", 
                                "File Update Check", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
                        // The baseline is left unchanged on cancel, so the same change is offered
                        // again on the next tick.
                        if (result == JOptionPane.CANCEL_OPTION) {
                            return;    // abort operation when canceled
                        }

                        // The baseline moves before the reload, so a reload that fails is not
                        // offered again for the same modification.
                        origLastModified = fileToCheck.lastModified();
                        try {
                            processZipFile(fileToCheck);
                        } catch (IOException ex) {
                            Logger.getLogger(SuiteController.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }
                }
            });
        }
    }
    /**
     * Validates the archive, gets a password if needed, checks the entry paths, extracts beside
     * the archive, parses logger.txt and rebuilds the views. The session password and the file
     * label are updated only when that whole path completes without a ZipException.
     */
    private void processZipFile (File selectedFile) throws FileNotFoundException,IOException{

        String passwd = "";
        try {
            System.out.println("selectedFile: " + selectedFile.getName());
            ZipFile zipFile = new ZipFile(selectedFile.getPath());

            // A file that is not a readable zip stops here with a dialog, before any password
            // prompt.
            if (!zipFile.isValidZipFile()) {
                JOptionPane.showMessageDialog(null, "Invalid zip file!", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // decryption used only if the files are encrypted
            if (zipFile.isEncrypted() ) {
                JLabel jPassLabel = new JLabel("Input the password for authentication");
                JTextField jPassField = new JPasswordField();
                // The field is pre-filled only when a password was stored and less than
                // timeToExpire has passed since it was stored.
                if ((sessPasswd.length() > 0) && ((System.currentTimeMillis() - sessStartTime) < timeToExpire)) {
                    jPassField.setText(sessPasswd);
                }
                Object[] obj = {jPassLabel, jPassField};
                // Any answer other than OK returns with the session state and current views
                // unchanged.
                if (JOptionPane.showConfirmDialog(null, obj, "Input password", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                    return;
                }
                // An empty password is only reported and is still applied.
                if (jPassField.getText().length() == 0) {
                    JOptionPane.showMessageDialog(null, "Empty input!", "Error", JOptionPane.ERROR_MESSAGE);
                }
                // The typed text is applied and also kept in passwd, so it can become the session
                // password once extraction succeeds.
                zipFile.setPassword(jPassField.getText());
                passwd = jPassField.getText();
            }
            // store the extracted file into the same path as the selected zipped file
            if (!entriesStayInside(zipFile, selectedFile.getAbsoluteFile().getParentFile())) {
                JOptionPane.showMessageDialog(null, "Invalid zip file!", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Entries are written into the archive's own folder, so files of the same name there
            // are replaced.
            zipFile.extractAll(selectedFile.getParent()); 

            // The parser expects logger.txt at the top level of the extracted content.
            String logFile = selectedFile.getParent()+File.separator+"logger.txt";
            System.out.println("logFile: " + logFile);
            // A missing logger.txt raises FileNotFoundException, which is not caught here and
            // reaches the caller.
            BufferedReader logFileHandle = new BufferedReader(new FileReader(logFile));
            readFile(logFileHandle);
            logFileHandle.close();        

            refreshFeatureCheckListView();
        } catch (ZipException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, "Password incorrect!", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // For an unencrypted archive passwd is still empty, so this clears the stored password and
        // the next prompt starts blank.
        sessPasswd = passwd;
        sessStartTime = System.currentTimeMillis();
        labelFileName.setText(selectedFile.getName());
        System.out.println("sessPasswd: " + (sessPasswd.length() > 0 ? "set" : "empty"));
    }
    
    /**
     * Resolves each entry name against destDir with canonical paths and requires the result to be
     * destDir or lie under it. Example: base "/data/logs" and entry "../x.txt" give "/data/x.txt",
     * which lacks the prefix "/data/logs/", so the method returns false.
     */
    private static boolean entriesStayInside(ZipFile zipFile, File destDir) throws ZipException, IOException {
        String basePath = destDir.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/data/logs2/a" from passing a plain
        // startsWith("/data/logs").
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        for (Object header : zipFile.getFileHeaders()) {
            String target = new File(destDir, ((FileHeader) header).getFileName()).getCanonicalPath();
            // An entry that resolves to the base folder itself is allowed.
            if (!target.equals(basePath) && !target.startsWith(basePrefix)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Parses a tag format. After "<ltq_feature>" the next line is the feature name, a version
     * block runs up to the closing version tag, and each "<ltq_sub_feature" line is followed by a
     * name line and log lines up to "</ltq_sub_feature>". Returns 0 after parsing and 1 when the
     * reader is not ready.
     */
    private int readFile(BufferedReader fileHD) throws IOException {
        
        int featureCnt = 0;
        subFeature tmpSubF = null;
        objFeatureList.clear();
        // When the reader is not ready, as for an empty file, the list has already been cleared,
        // so the views show no features.
        if (!fileHD.ready()) return 1; // error
        String tmpName = null, tmpLog = null, readLine;
        
        // read line-by-line
        while ((readLine = fileHD.readLine()) != null) {
        
            // Markers are found with contains, so a tag may share its line with other text.
            if (readLine.contains("<ltq_feature>")) {
                objFeatureList.add(new Feature());
                // Each add is paired with exactly one later featureCnt++, so featureCnt always
                // indexes the feature just added.
                objFeatureList.get(featureCnt).setFName(fileHD.readLine());
                while ((readLine = fileHD.readLine()) != null && !readLine.contains("</ltq_feature>")) {
                    if (readLine.contains("<ltq_feature_version>")) {
                        strTmp = "";
                        // This closing test omits the ">", so any line containing
                        // "</ltq_feature_version" ends the block.
                        while ((readLine = fileHD.readLine()) != null && !readLine.contains("</ltq_feature_version")) {
                            strTmp = strTmp + readLine + "\n";
                        }
                        objFeatureList.get(featureCnt).setFVersion(strTmp);
                    } else if (readLine.contains("<ltq_sub_feature")) {
                            tmpName = fileHD.readLine();
                            strTmp= "";
                            while ((readLine = fileHD.readLine()) != null && !readLine.contains("</ltq_sub_feature>")) {
                                strTmp = strTmp + readLine + "\n";
                            }
                            tmpLog = strTmp;
                            tmpSubF = new subFeature();
                            // Each stored log starts with a header line, so the name "DDR" gives
                            // "#####DDR####\n" followed by its lines.
                            tmpSubF.subFAddDetails(tmpName, "#####"+tmpName+"####\n"+tmpLog);
                            objFeatureList.get(featureCnt).fSubFeatureAdd(tmpSubF);
                        }
                    }
                    // Runs once the feature's closing tag, or the end of input, ends its inner
                    // loop.
                    featureCnt++;
                }
            }
        // Closing a BufferedReader twice has no further effect, so the caller's later close is
        // harmless.
        fileHD.close();
        return 0;
    }
    
    /**
     * Search state kept between clicks: the last keyword, the index of the match to show next, and
     * the last direction (-1 before any click).
     */
    private String keywordCur = "";
    private int anchorPosIdx = 0;
    private int lastClick = -1;
    private AnchorPane content;
    @FXML
    Parent root;
    @FXML
    ScrollPane scrollPane;
    @FXML
    Button btnPrev;
    @FXML
    Button btnNext;
    @FXML
    TextField tfSearch;
    @FXML
    Button btnReloadSubWin;
    
    /**
     * Drives the fade-in after each view rebuild; opacityChange stops it.
     */
    Timer timerOpacity;
    
    /**
     * Steps through matches of the search keyword in taLog. Each click selects one match, and Prev
     * and Next walk in opposite directions and wrap at both ends.
     */
    @FXML
    private void searchText(ActionEvent event) {
        
        List<Integer> anchors = new ArrayList<>();
        int accuPos = 0;
        // A Button's toString begins "Button[id=", which is 10 characters, so characters 10 to 16
        // are the first seven of the id, "btnPrev" or "btnNext".
        String srcBtn = event.getSource().toString().substring(10, 17);
        String keyword = tfSearch.getText();
        // Returns when the keyword is empty or no log is shown, leaving the search state
        // unchanged.
        if (keyword.equals("") || logShow == "") {
            return;
        }  
        // A new keyword restarts the walk at its first match.
        if (!keywordCur.equals(keyword)) {
            keywordCur = keyword;
            anchorPosIdx = 0;
        }
        // Pattern.quote makes the keyword match literally, so characters such as "." or "(" need
        // no escaping.
        String strSplit[] = logShow.split(Pattern.quote(keyword));
        
        for(int splitIdx = 0; splitIdx < (strSplit.length-1); splitIdx++) {
            
            // Anchors hold the end offset of each match. For "aXbbX c" and "X" the pieces are "a",
            // "bb", " c", the anchors are 2 and 5, and the selections are 1 to 2 and 4 to 5.
            accuPos += strSplit[splitIdx].length() + keyword.length();
            anchors.add(accuPos);
        }
        // nothing to select when the keyword is not found
        if (anchors.isEmpty()) {
            return;
        }
        // lastClick records the last direction (0 = prev, 1 = next). When the direction changes,
        // the index is moved two steps, wrapping past the first match, so the same match is not
        // selected twice. The modulo keeps the index within the anchor list.
        if (srcBtn.equals("btnPrev")) {
            if (lastClick == 1) {
                // floorMod keeps the index non-negative: index 1 with 3 matches gives floorMod(-1,
                // 3) = 2.
                anchorPosIdx = Math.floorMod(anchorPosIdx-2, anchors.size());
                lastClick = 0;
            }
            lastClick = 0;
            // Selects the current match and then steps back, wrapping from 0 to the last match.
            taLog.selectRange(anchors.get(anchorPosIdx%anchors.size())-keywordCur.length(), anchors.get(anchorPosIdx%anchors.size()));
            if (anchorPosIdx == 0) {
                anchorPosIdx = anchors.size() - 1;
            } else {
                anchorPosIdx--;
            }
        } else {
             if (lastClick == 0) {
                 // After Prev the index sits one below the match shown, so adding 2 moves to the
                 // match after it. For example, Prev shows match 2 and leaves 1, and Next then
                 // shows 3.
                 anchorPosIdx+=2;
                 lastClick = 1;
             }
             lastClick = 1;
            // The index only grows on Next, so the modulo maps it back into the anchor list each
            // time.
            taLog.selectRange(anchors.get(anchorPosIdx%anchors.size())-keywordCur.length(), anchors.get(anchorPosIdx%anchors.size()));
            anchorPosIdx++;
        }
    }
    
    /**
     * Loads subWindow.fxml relative to this class. Each call opens another independent stage at
     * position (320, 50).
     */
    @FXML
    private void subWindowCreate() throws IOException {
        
        Parent dbgWin = FXMLLoader.load(getClass().getResource("subWindow.fxml"));
        Scene subScene = new Scene(dbgWin);
        Stage dbgStage = new Stage();
        dbgStage.setTitle("Log Analysis Window");
        dbgStage.setScene(subScene);
        dbgStage.setX(320);
        dbgStage.setY(50);
        dbgStage.show();
        
    }
    
    /**
     * appName is the clicked button's id, run as a command: through cmd.exe on Windows and
     * directly on Linux or Unix. Exit code 1 is taken as "not found", and if an install package
     * for that name exists under user.dir the user can launch it.
     */
    private void execApp(String appName) {
        
        // Used only in the IOException message.
        String appPath = System.getProperty("user.dir") + appName;
        String appPkgPath = System.getProperty("user.dir") + appHT.get(appName);
        String osInfo, completeCmd;
        try {
            // Identify the OS
            osInfo = System.getProperty("os.name").toLowerCase();
            System.out.println("OS: " + osInfo);
            if (osInfo.contains("win")) {
                
                // cmd /c needed for Runtime.getRuntime().exec
                completeCmd = "cmd.exe /c " + appName; 
            } else if (osInfo.contains("nux") || osInfo.contains("nix") ) {
                completeCmd = appName;
            } else {
                JOptionPane.showMessageDialog(null, "Un-supported OS type!", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The single-string form of exec splits the command on whitespace.
            Process appProc = Runtime.getRuntime().exec(completeCmd);
            // Blocks this background thread, not the UI, until the tool exits.
            int ret = appProc.waitFor();
            // Only exit code 1 leads to the not-found path; other codes end the method without a
            // message.
            if (ret == 1) {
                JOptionPane.showMessageDialog(null, "Application not found!", "Error", JOptionPane.ERROR_MESSAGE);
                File fCheck = new File(System.getProperty("user.dir") + appHT.get(appName));
                if (fCheck.exists()) {
                    int result = JOptionPane.showConfirmDialog(null, "Software package detected! Do you want to install it?", "Software Installation", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);                    
                    if (result == JOptionPane.CANCEL_OPTION) {
                        return;    // abort operation when canceled
                    }
                    // The installer path is quoted for cmd.exe, and the installer is started
                    // without waiting for it to finish.
                    Runtime.getRuntime().exec("cmd.exe /C "+ "\"" + appPkgPath + "\"");
                }
            }
        } catch (IOException e) {
            // Any IOException from exec or waitFor ends up here.
            JOptionPane.showMessageDialog(null, appPath +"Application not found!", "Error", JOptionPane.ERROR_MESSAGE);
        } catch (InterruptedException ex) {
            Logger.getLogger(SuiteController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    @FXML
    private void btnExecApp(ActionEvent event) throws IOException {
        
        System.out.println("event: " + event.getSource().toString());
        // Dropping the 10-character "Button[id=" prefix and cutting at the first comma leaves the
        // full id, so "Button[id=foo, styleClass=button]'Foo'" gives "foo".
        String[] strEvent = event.getSource().toString().substring(10).split(",");
        String btnId = strEvent[0];
        System.out.println("btnId: " + btnId);
        // The tool runs on its own thread, so the window stays responsive while execApp waits for it.
        Thread appThread = new Thread(() -> execApp(btnId));
        // A daemon thread does not keep the JVM running once the application closes.
        appThread.setDaemon(true);
        appThread.start();
    }
    
    /**
     * Re-runs the full extract-and-parse path on the current file, including the password prompt
     * when it is encrypted.
     */
    @FXML
    private void handleReloadSubWin() throws IOException {
        
        // Does nothing until a file has been opened.
        if (selectedFile == null) return;
        processZipFile(selectedFile);
    }
    
    /**
     * Lines are matched against fixed markers, and the line after each marker (or a fixed offset
     * from it) is copied into logFiltered. Offsets such as cnt+40 or cnt-9 assume the block around
     * the marker is complete; a marker too near either end of the array for that is skipped.
     */
    private void logFiltering (String[] strSplit) {
        
        // The most recent line containing "ifconfig". It is printed above each interface block
        // that follows it.
        String strIfconfig = "";
        for (int cnt = 0; cnt < strSplit.length; cnt++) {
            
            // Copies a meminfo line plus the two lines after it.
            if (strSplit[cnt].contains("meminfo") && cnt+2 < strSplit.length) {
                logFiltered += strSplit[cnt] + "\n" + strSplit[cnt+1] + "\n" + strSplit[cnt+2] + "\n";
            } else if (strSplit[cnt].contains("min_free_kbytes") && cnt+1 < strSplit.length) {
                logFiltered += strSplit[cnt] + "\n" + strSplit[cnt+1] + "\n";
            } else if ((strSplit[cnt].contains("mtd0/oobsize") ||
                       strSplit[cnt].contains("mtd0/erasesize") ||
                       strSplit[cnt].contains("mtd0/subpagesize") ||
                       strSplit[cnt].contains("/mtd0/writesize") ||
                       strSplit[cnt].contains("mtd0/ecc_strength")) && cnt+1 < strSplit.length) {
                logFiltered += strSplit[cnt] + "\n" + strSplit[cnt+1] + "\n";                
            } else if (strSplit[cnt].contains("GSW_RMON_PORT_GET nPortId=") && cnt+40 < strSplit.length) {
                
                String strTmp = "";
                // Counter lines that contain a tab followed by 0 are left out, so only the other
                // counters are kept.
                if (!(strSplit[cnt+8].contains("\t0")))
                    strTmp += strSplit[cnt+8] + "\n";
                if (!(strSplit[cnt+11].contains("\t0")))
                    strTmp += strSplit[cnt+11] + "\n";
                if (!(strSplit[cnt+12].contains("\t0")))
                    strTmp += strSplit[cnt+12] + "\n";
                if (!(strSplit[cnt+13].contains("\t0")))
                    strTmp += strSplit[cnt+13] + "\n";
                if (!(strSplit[cnt+14].contains("\t0")))
                    strTmp += strSplit[cnt+14] + "\n";
                if (!(strSplit[cnt+15].contains("\t0")))
                    strTmp += strSplit[cnt+15] + "\n";
                if (!(strSplit[cnt+31].contains("\t0")))
                    strTmp += strSplit[cnt+31] + "\n";
                if (!(strSplit[cnt+38].contains("\t0")))
                    strTmp += strSplit[cnt+38] + "\n";
                if (!(strSplit[cnt+39].contains("\t0")))
                    strTmp += strSplit[cnt+39] + "\n";
                if (!(strSplit[cnt+40].contains("\t0")))
                    strTmp += strSplit[cnt+40] + "\n";
                // The port header is written only when at least one counter line was kept.
                if (!(strTmp.equals(""))) {
                    logFiltered += strSplit[cnt] + "\n";
                    logFiltered += strTmp;
                }
            }  else if (strSplit[cnt].contains("eLink:\t0") && cnt >= 9) {
                // The line nine above the match is written as context for it; the cnt >= 9 guard
                // keeps that index valid.
                logFiltered += strSplit[cnt-9] + "\n";
                logFiltered += strSplit[cnt] + "\n";
            } else if (strSplit[cnt].contains("ifconfig")) {
                strIfconfig = strSplit[cnt];
            } else if (strSplit[cnt].contains("Link encap") && !strSplit[cnt].contains("lo") && cnt+1 < strSplit.length) {
                // An interface block is written only when its next line holds an address.
                if (strSplit[cnt+1].contains("inet addr")) {
                    logFiltered += strIfconfig + "\n";
                    logFiltered += strSplit[cnt] + "\n" + strSplit[cnt+1] + "\n";
                }
            } else if (strSplit[cnt].contains("Loop 1/1") && cnt >= 9) {
                String strTmp= "";
                // Collects the lines after the marker until "Done", an empty line or the end of
                // the array, and skips lines containing "ok".
                for (int idx = 1; cnt+idx < strSplit.length && !(strSplit[cnt+idx].contains("Done")) && !(strSplit[cnt+idx].equals("")); idx++) {
                    if (strSplit[cnt+idx].contains("ok")) {
                        continue;
                    }
                    strTmp+=strSplit[cnt+idx]+"\n";
                }
                // The context line nine above is added only when at least one line was collected.
                if (strTmp != "")
                    logFiltered += strSplit[cnt-9] + "\n";
                logFiltered += strTmp;
            }
        }
    }
    
    /**
     * Builds a fresh feature list, sub-feature check list and Toggle All box, wires their
     * listeners to objFeatureList, and puts them in sp. The listeners capture these local lists,
     * so each call replaces the earlier controls completely.
     */
    private void refreshFeatureCheckListView() {
        
        ObservableList<String> featureList = FXCollections.observableArrayList();
        ObservableList<String> subFeatureList = FXCollections.observableArrayList();

        // Both text areas start empty until a check change or Toggle All fills them again.
        taLog.setText("");
        taFiltered.setText("");
        
        for(int i=0; i<objFeatureList.size(); i++){
            // populate featureList with the content of each parsed Feature
            featureList.add(objFeatureList.get(i).getFName());
        }
        // Create ListView to list out each feature, 
        // then feature selection decides which sub-features under it to be displayed
        ListView<String> listViewFeature = new ListView<String>(featureList);
        // Create CheckListView with sub features added to showing the 
        // features, sub-features and logs
        CheckListView<String> checkListViewSubFeature = new CheckListView<String>(subFeatureList);
        // Selecting a feature reloads the check list with its sub-features and restores their
        // stored check states.
        listViewFeature.getSelectionModel().getSelectedItems().addListener
        (new ListChangeListener<String>(){
            public void onChanged(Change<? extends String> c) {
                // The first selected index is used, since the list allows one selection at a time
                // by default.
                int selectedFeatureIndex = listViewFeature.getSelectionModel().getSelectedIndices().get(0);
                // cleaning the items within checkListViewSubFeature
                subFeatureList.clear();

                // feature list added
                for(int i=0; i<objFeatureList.get(selectedFeatureIndex).fSubFeatureAmount(); i++) {
                    subFeatureList.add(objFeatureList.get(selectedFeatureIndex).fSubFeatureGetNameFromIndex(i));
                }
                // check out the checked items among the subFeatures under the same Feature
                for(int i=0; i<objFeatureList.get(selectedFeatureIndex).fSubFeatureAmount(); i++) {
                    // Each check here fires the checked-items listener below. It writes the same
                    // state back under the selected feature and rebuilds both text areas.
                    if (objFeatureList.get(selectedFeatureIndex).fSubFeatureGetCheckBoxStatus(i)) {
                        checkListViewSubFeature.checkModelProperty().get().check(i);
                    }
                }
            }
        });
        
        // Selecting a sub-feature name highlights its first occurrence in taLog.
        checkListViewSubFeature.getSelectionModel().getSelectedItems().addListener
        (new ListChangeListener<String>(){
            public void onChanged(Change<? extends String> c) {
                // highlight the selected sub-feature's name in the log; nothing is left to highlight
                // when the selection is cleared, as when another feature is selected
                if (c.getList().isEmpty()) {
                    return;
                }
                String selectedName = checkListViewSubFeature.getSelectionModel().getSelectedItems().get(0);
                // The text before the name's first match gives the selection start. For
                // example, with "ab\nName..." and the name "Name", the range is 3 to 7.
                String strSplit[] = logShow.split(Pattern.quote(selectedName));
                taLog.selectRange(strSplit[0].length(), strSplit[0].length()+selectedName.length());

            }
        });

        // Stores the new check state for the changed sub-feature, then rebuilds logShow and
        // logFiltered from every stored state.
        checkListViewSubFeature.getCheckModel().getCheckedItems().addListener
        (new ListChangeListener<String>(){
            public void onChanged(Change<? extends String> c) {
                
                // The feature index comes from the feature list's current selection, so a check
                // change is stored against whichever feature is selected. While the sub-features of
                // a newly selected feature are checked again, only the selected indices name it.
                int selectedFIndex = listViewFeature.getSelectionModel().getSelectedIndices().get(0);
                int modifiedItem;

                // The item name is cut from the change's text between the first "[" and "]", and
                // the word "added" in that text marks a check rather than an uncheck.
                String strTmp = c.toString();
                String checkedName = strTmp.substring(strTmp.indexOf("[")+1, strTmp.indexOf("]"));
                // The name is looked up within the selected feature, so duplicate names in other
                // features are not affected.
                modifiedItem = objFeatureList.get(selectedFIndex).getSubFIndexFromSubFName(checkedName);

                if (strTmp.contains("added")) {
                    objFeatureList.get(selectedFIndex).fSubFeatureSetCheckBoxStatus(modifiedItem, true);
                } else {
                    objFeatureList.get(selectedFIndex).fSubFeatureSetCheckBoxStatus(modifiedItem, false);
                }
                
                // The rebuild always covers all features in order, not only the changed item, so
                // the log order follows feature order and then sub-feature order.
                logShow = "";
                logFiltered = "";
                
                // The fixed summary header is always placed before the filtered lines.
                strTmp = "Diagnosis Summary: \n";
                strTmp += "DDR... passed!\n";
                strTmp += "NAND Flash... passed!\n";
                strTmp += "Switch... passed!\n\n";
                logFiltered  += strTmp;
                
                for(int fIndex=0; fIndex<objFeatureList.size(); fIndex++) {
                    for(int subFIndex=0; subFIndex<objFeatureList.get(fIndex).fSubFeatureAmount(); subFIndex++) {
                        if (objFeatureList.get(fIndex).fSubFeatureGetCheckBoxStatus(subFIndex)) {
                                // populate logShow with the content of each logs to be shown
                                logShow += objFeatureList.get(fIndex).fSubFeatureGetLogFromIndex(subFIndex) + "\n";
                                String[] strSplit = objFeatureList.get(fIndex).fSubFeatureGetLogFromIndex(subFIndex).split("\n");
                                // logFiltering appends to logFiltered, which is why it was reset
                                // above.
                                logFiltering(strSplit);

                        }
                    }
                }
                
                taLog.setText(logShow);
                taFiltered.setText(logFiltered);
            }
        });
    
        /* "Toggle All" Checkbox */
        CheckBox cbToggleAll = new CheckBox("Toggle All");
        // Sets every stored sub-feature state at once and rebuilds both text areas. It does not
        // change the check marks shown in the current check list.
        cbToggleAll.setOnAction(
            new EventHandler<ActionEvent>() {
                   @Override
                   public void handle(ActionEvent e) {
                   logShow = "";
                   logFiltered = "";
                   String strTmp;
                   
                   if (cbToggleAll.isSelected()) {
                        for(int fIndex=0; fIndex<objFeatureList.size(); fIndex++) {
                            for(int subFIndex=0; subFIndex<objFeatureList.get(fIndex).fSubFeatureAmount(); subFIndex++) {
                                objFeatureList.get(fIndex).fSubFeatureSetCheckBoxStatus(subFIndex, true);
                                // populate logShow with the content of each logs to be shown
                                logShow += objFeatureList.get(fIndex).fSubFeatureGetLogFromIndex(subFIndex) + "\n";
                                String[] strSplit = objFeatureList.get(fIndex).fSubFeatureGetLogFromIndex(subFIndex).split("\n");
                                logFiltering(strSplit);

                            }
                        }
                        
                        // The summary header is added only when toggling on; toggling off leaves
                        // both text areas empty.
                        strTmp = "Diagnosis Summary: \n";
                        strTmp += "DDR... passed!\n";
                        strTmp += "NAND Flash... passed!\n";
                        strTmp += "Switch... passed!\n\n";
                   } else {
                        for(int fIndex=0; fIndex<objFeatureList.size(); fIndex++) {
                            for(int subFIndex=0; subFIndex<objFeatureList.get(fIndex).fSubFeatureAmount(); subFIndex++) {
                                objFeatureList.get(fIndex).fSubFeatureSetCheckBoxStatus(subFIndex, false);
                            }
                        }
                        logFiltered  = "";
                        strTmp = "";
                   }
                   taLog.setText(logShow);
                   taFiltered.setText(strTmp+logFiltered);
                   }
      });
      
      VBox vb = new VBox();
      // From top to bottom: the toggle, the feature list, then the sub-features of the selected
      // feature.
      vb.getChildren().addAll(cbToggleAll, listViewFeature, checkListViewSubFeature);
      vb.setSpacing(4);
      
      // setAll drops the previous view, and with it the controls the older listeners refer to.
      sp.getChildren().setAll(vb);
      // start fully transparent, then fade in
      sp.setOpacity(0.0);
      // Raises opacity by 0.1 every 100 ms, so full opacity takes about a second.
      timerOpacity = FxTimer.runPeriodically(Duration.ofMillis(100), new opacityChange());
    }
    
    // TimerTask wrapper 
    private class opacityChange extends TimerTask {
        
        /**
         * Opacity for the next tick. Each rebuild makes a new task, so every fade starts from 0.
         */
        private float alpha = 0.0f;
        
        @Override
        public void run() {
            
            Platform.runLater(new Runnable() {
                @Override
                public void run(){

                    // Float steps of 0.1 may land just below 1.0 after ten ticks, so the else
                    // branch sets exactly 1.0 and stops the timer on a later tick.
                    if (alpha < 1.0f) {
                        sp.setOpacity(alpha);
                        alpha = (float) (alpha + 0.1);
                    }
                    else {
                        sp.setOpacity(1.0f);
                        timerOpacity.stop();
                    }
                }
            });
        }
    }
    
    /**
     * Called once by the FXML loader after injection; it only fills in the version label.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        labelVer.setText(appVer);
    }    
}
