/*
 * Groups terminals under an id and a name. getItems creates the list on first use, so adding to or
 * searching an empty group works without a list being supplied, while itemCount returns 0 without
 * creating one. Lookup and removal scan by terminal id and act on the first match; a missing id
 * gives null or does nothing.
 */
package com.welvalix.smarthome.core.classes;

public class TerminalGroup {

    private int id;
    private String name;
    /**
     * May be null until getItems or setItems is called. setItems(null) brings back creation on
     * first use.
     */
    private TerminalList items;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }


    public TerminalList getItems() {
        if (items == null) items = new TerminalList();
        return items;
    }

    public void setItems(TerminalList items) {
        this.items = items;
    }

    public TerminalGroup(){

    }

    public TerminalGroup(int id,String name){
        this.id = id;
        this.name = name;
    }

    public TerminalGroup(int id,String name,TerminalList items){
        this.id = id;
        this.name = name;
        this.items = items;
    }

    public int itemCount(){
        if(items==null) return 0;
        return items.size();
    }

    public void addTerminal(Terminal t){
        getItems().add(t);
    }

    public Terminal getTerminal(int id){
        for(int i=0;i<getItems().size();i++){
            if(getItems().get(i).getId()==id){
                return getItems().get(i);
            }
        }
        return null;
    }

    public void removeTerminal(int tid){
        for(int i=0;i<getItems().size();i++){
            if(getItems().get(i).getId()==tid){
                getItems().remove(i);
                break;
            }
        }
    }
}
