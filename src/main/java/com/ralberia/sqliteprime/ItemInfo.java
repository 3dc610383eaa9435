package com.ralberia.sqliteprime;

/**
 * Plain holder for an item's position, label and enabled state; no validation.
 */
public class ItemInfo {
    private int position;
    private String label;
    private boolean enabled;

    public  void setPosition(int position){
        this.position = position;
    }
    public void setLabel(String label){
        this.label = label;
    }
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }
    public boolean isEnabled(){
        return enabled;
    }
    public String getLabel(){
        return label;
    }
    public int getPosition(){
        return position;
    }
}
