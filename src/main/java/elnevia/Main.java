package elnevia;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class Main extends Application {
    
  /**
   * This function creates the main scene with all its required elements
   * and shows the stage.
   */
    @Override
    public void start(Stage stage) throws Exception {

        // The layout is looked up next to this class, so SuiteCenter.fxml must stay in the same
        // package on the classpath.
        Parent root = FXMLLoader.load(getClass().getResource("SuiteCenter.fxml"));

        Scene mainScene = new Scene(root);

        stage.setScene(mainScene);
        stage.setTitle("System Analyzer");
        // The window keeps a fixed size and opens 100 pixels from the left screen edge.
        stage.setResizable(false);
        stage.setX(100);
        // The icon is resolved from the classpath root, unlike the layout file.
        stage.getIcons().add(new Image("appIcon.png"));
        stage.show();
  
    }

  /**
   * @param args the command line arguments
   */
    public static void main(String[] args) {

        // Hands control to JavaFX, which creates the window and calls start on its own thread.
        launch(args);
    }

}
