package app;

import javafx.fxml.Initializable;

/**
 * Controllers opened by Dialogs.show: attach runs before the window shows, result after it closes.
 */
interface Dialog extends Initializable {

    // Load data and initialize form fields
    void attach(Object... args);
    
    // Return result data
    Object result();
}
