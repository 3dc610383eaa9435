package com.ralberia.sqliteprime;

/**
 * Plain holder for a table's row count, label and search state; no validation.
 */
public class ItemInfo {
    private int rowCount;
    private String label;
    private boolean searchActive;

    public  void setRowCount(int rowCount){
        this.rowCount = rowCount;
    }
    public void setLabel(String label){
        this.label = label;
    }
    public void setSearchActive(boolean searchActive){
        this.searchActive = searchActive;
    }
    public boolean isSearchActive(){
        return searchActive;
    }
    public String getLabel(){
        return label;
    }
    public int getRowCount(){
        return rowCount;
    }
}
