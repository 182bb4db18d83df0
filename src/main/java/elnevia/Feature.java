package elnevia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * @varible name contains the feature name
 * @varible version contains the feature version 
 * @varible checked holds the check box status of this feature
 * @varible objSubFeatureList contains all subfeatures of this feature
 */
class Feature {
    private String name;
    private String version;
    private boolean checked;
    /**
     * Sub-features keep the order they were added in, so a list position doubles as the index used
     * by every index-based method below.
     */
    private List<subFeature> objSubFeatureList = new ArrayList<>();
    
   /** 
    * @return the feature name 
    */
    public String getFName(){
        return name;
    }
    
   /**
    * 
    * @param fName to set the feature name
    */
    public void setFName(String fName){
        name = fName;
    }
    
   /** 
    * @return the feature version 
    */
    public String getFVersion(){
        return version;
    }
    
   /**
    * 
    * @param fVersion to set the feature version
    */
    public void setFVersion(String fVersion){
        version = fVersion;
    }
    
   /** 
    * @return the check box status 
    */
    public boolean getCheckBoxStatus(){
        return this.checked;
    }
    
   /**
    * @param checkBoxStatus to set the check box status (true / false)
    */
    public void setCheckBoxStatus(boolean checkBoxStatus){
        this.checked = checkBoxStatus;
    }
    
   /**
    * 
    * This function checks if the given subfeature name is in the current feature 
    * and returns if true its index or if not true returns -1.
    * 
    */    
    public int getSubFIndexFromSubFName(String name){
        // Only the first match counts; with duplicate names the later ones are never found, and an
        // empty list gives -1.
        subFeature subF = null;
        int cnt = 0;
        Iterator<subFeature> i = objSubFeatureList.iterator();
        
        while(i.hasNext()){
            subF = i.next();
            String tmpName = subF.subFGetName();
            // A sub-feature whose name was never set has a null name, so this line would throw
            // instead of skipping it.
            if (tmpName.contentEquals(name)) {return cnt;}
            cnt++;
        }
        return -1;
    }
    
   /**
    * This function returns a list of subFeature names
    * @return this list
    */
    public ObservableList<String> fSubFeatureGetList(){
        // The copy is built fresh on each call, so changes to the returned list never reach the
        // sub-features.
        List<String> strTmp = new ArrayList<>();
        
        for(Iterator<subFeature> i = objSubFeatureList.iterator(); i.hasNext();) {
            strTmp.add(i.next().subFGetName());
        }
        
        return FXCollections.observableArrayList(strTmp);
    }
    
   /**
    * This function returns the name of a subFeature with matching index
    * @return name of the subFeature
    */
    public String fSubFeatureGetNameFromIndex(int index){
        // An index outside 0 to fSubFeatureAmount() - 1 throws IndexOutOfBoundsException here and
        // in the other index-based methods.
        return objSubFeatureList.get(index).subFGetName();
    }
    
   /**
    * This function returns the log of a subFeature with matching index
    * @return log of the subFeature
    */    
    public String fSubFeatureGetLogFromIndex(int index){
        return objSubFeatureList.get(index).subFGetLog();
    }
    
   /**
    * This function adds a new subFeature with all the necessary information 
    * to the current feature
    * @param tmpSF contains all the informations about the subFeature 
    */
    public void fSubFeatureAdd(subFeature tmpSF){
        // Every added sub-feature starts unchecked, overriding any status the caller set
        // beforehand.
        tmpSF.subFSetCheckBoxStatus(false);
        objSubFeatureList.add(tmpSF);
    }
    
   /**
    * This function sets the check box status of a given subfeature
    */
    public void fSubFeatureSetCheckBoxStatus(int index, boolean status){
        objSubFeatureList.get(index).subFSetCheckBoxStatus(status);
    }
    
   /**
    * This function gets the check box status of a given subfeature
    */
    public boolean fSubFeatureGetCheckBoxStatus(int index){
        return objSubFeatureList.get(index).subFGetCheckBoxStatus();
    }
    
   /**
    * 
    * @return the number of subfeatures as an integer
    */
    public int fSubFeatureAmount(){
        return objSubFeatureList.size();
    }
    
   /**
    * This function converts all the subFeature details into a string 
    * and returns ist.
    * 
    * @param index of the SubFeature to show
    * @returns a String with the searched subfeature details
    */
    public String fSubFeatureShow(int index){
        String strTmp = "";
       
            // For index 2 with name "cpu" and log "ok" this gives "SubFeature Index: 2\nName:
            // cpu\nLog: ok".
            strTmp = strTmp + "SubFeature Index: " + index + "\nName: " + objSubFeatureList.get(index).subFGetName() + "\n" +
            "Log: " +  objSubFeatureList.get(index).subFGetLog();

         return strTmp; 
    }

}
