package elnevia;

/**
 * @varible name contains the subfeature name
 * @varible log contains the subfeature log
 * @varible checked holds the check box status of this subfeature
 * 
 */
class subFeature {
    private String name;
    private String log;
    /**
     * A new sub-feature has no name and no log until subFAddDetails is called, and starts
     * unchecked.
     */
    private boolean checked;
  /**
   * This function adds the name and log informations to a subfeature
   */
    public void subFAddDetails(String inputName, String inputLog){
        // Both values are replaced together, so a call that passes only a new name still has to
        // pass the log again.
        this.name = inputName;
        this.log = inputLog;
    }
    
  /**
   * 
   * @return a subFeature name
   */
    public String subFGetName() {
        return this.name;
    }
    
  /**
  * 
  * @return a subFeature log
  */
    public String subFGetLog() {
        return this.log;
    }
    
  /**
   * This Function sets the true/false value to the subFeature check box status
   */
    public void subFSetCheckBoxStatus(boolean status){
        this.checked = status;
    }
    
  /**
   * This function returns the boolean value of a subFeature check box status 
   * @return the check box status (true/false)
   */
    public boolean subFGetCheckBoxStatus(){
        return this.checked;
    }

}
