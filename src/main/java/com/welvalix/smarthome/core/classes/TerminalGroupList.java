/*
 * Keeps terminal groups and finds them by group id, or searches all their terminals by terminal
 * id. The getSwitches methods collect learned terminals from chosen groups, in group order and
 * then terminal order.
 */
package com.welvalix.smarthome.core.classes;

import java.util.ArrayList;

public class TerminalGroupList extends ArrayList<TerminalGroup> {

    public void add(int id,String name,TerminalList list){
        add(new TerminalGroup(id,name,list));
    }


    public TerminalGroup getTerminalGroup(int id){
        for(int i=0;i<size();i++){
            if(get(i).getId()==id){
                return get(i);
            }
        }
        return null;
    }

    public int getIndex(int id){
        for(int i=0;i<size();i++){
            if(get(i).getId()==id){
                return i;
            }
        }
        return -1;
    }

    /**
     * The break leaves only the inner loop, so the scan goes on through later groups. If an id is
     * in several groups, the last match is returned; null is returned when there is none.
     */
    public Terminal getTerminal(int id){
        Terminal terminal=null;
        for(int i=0;i<size();i++){
            for(int j=0;j<get(i).getItems().size();j++){
                if(get(i).getItems().get(j).getId()==id){
                    terminal = get(i).getItems().get(j);
                    break;
                }
            }
        }
        return terminal;
    }

    /**
     * Removes the first match in every group, so a terminal listed in several groups leaves all of
     * them.
     */
    public void removeTerminal(int tid){
        for(int i=0;i<size();i++){
            for(int j=0;j<get(i).getItems().size();j++){
                if(get(i).getItems().get(j).getId()==tid){
                    get(i).getItems().remove(j);
                    break;
                }
            }
        }
    }

    public TerminalList getSwitches(boolean hasColour){
        TerminalList nlist = new TerminalList();
        for(int i=0;i<size();i++){
            // Takes groups with an id below 3, or below 4 when hasColour is true, plus group 7.
            // For example, group 3 is included only when hasColour is true.
            if((get(i).getId()<(hasColour?4:3))||get(i).getId()==7){
                for(int j=0;j<get(i).getItems().size();j++){
                    if(get(i).getItems().get(j).isLearned())
                        nlist.add(get(i).getItems().get(j));
                }
            }
        }
        return nlist;
    }

    /**
     * Unknown group ids are skipped. A repeated id adds that group's learned terminals again.
     */
    public TerminalList getSwitches(int...groupIds){
        TerminalList tlist = new TerminalList();
        for(int i=0;i<groupIds.length;i++){
            TerminalGroup tg = this.getTerminalGroup(groupIds[i]);
            if(tg!=null){
                for(int j=0;j<tg.getItems().size();j++){
                    if(tg.getItems().get(j).isLearned())
                        tlist.add(tg.getItems().get(j));
                }
            }
        }
        return tlist;
    }

}
