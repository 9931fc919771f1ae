/*
 * Represents one device read from a JSON record, and sends its learn, control and enable requests.
 * Each request puts the device id in a JSON body, wraps it in an HttpMethod with an operation
 * number, and runs it through an HttpTask that is handed this Terminal. context must be set first
 * and must be a BaseActivity. Learning goes in steps: learn433 or learn868 asks for confirmation
 * and sends step 1, then learning shows a dialog whose buttons send step 2 or step 3 through
 * learnOver.
 */
package com.welvalix.smarthome.core.classes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.activities.BaseActivity;
import com.welvalix.smarthome.core.tasks.HttpTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Terminal {
    private int id;
    private String name = "";
    private String mac = "";
    private int classId;
    private int sortId;
    private int status;
    private boolean enabled;
    private boolean learned;
    /**
     * Created on first use by getProperties, so it may be null until then.
     */
    private Map<String,Object> properties;
    private String parameter = "";
    /**
     * Used for dialogs, strings and HttpTask. It is null until setContext is called, and every
     * request method needs it.
     */
    private Context context;
    private int percent;
    /**
     * Set by control before each send, so getCommand returns the last cmd requested whatever the
     * outcome.
     */
    private int command;


    public Context getContext(){
        return context;
    }
    public void setContext(Context context){
        this.context = context;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand(int command) {
        this.command = command;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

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

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int sortId) {
        this.sortId = sortId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isLearned() {
        return learned;
    }

    public void setLearned(boolean learned) {
        this.learned = learned;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Terminal(){

    }

    /**
     * Keys are read in order. The first missing or mistyped key throws, the exception is
     * discarded, and that field and all later ones keep their defaults. For classId 2 the
     * Parameter string is parsed as the percent; text that is not a number also lands in the catch
     * and leaves percent at 0.
     */
    public Terminal(JSONObject jTerminal) {
        try {
            this.id = jTerminal.getInt("ID");
            this.name = jTerminal.getString("Name");
            this.mac = jTerminal.getString("Mac");
            this.classId = jTerminal.getInt("ClassID");
            this.sortId = jTerminal.getInt("SortID");
            this.parameter = jTerminal.getString("Parameter");
            this.learned = jTerminal.getBoolean("Learned");
            this.enabled = jTerminal.getBoolean("Enabled");
            this.status = jTerminal.getInt("Status");
            if(this.classId==2)
            this.percent = Integer.parseInt(this.parameter);
        }
        catch (Exception ex) {

        }
    }

    public String getParameter() {
        // Replaces a null parameter with an empty string and stores it, so later reads also see
        // the empty string.
        if(this.parameter==null) this.parameter = "";
        return this.parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public Map<String,Object> getProperties() {
        if(properties==null) properties = new HashMap<String, Object>();
        return properties;
    }


    /**
     * The body always carries type 1, whatever type is passed. type only chooses the message: 0
     * gives the first confirmation text and any other value the second, while -1 returns before
     * any dialog is shown.
     */
    public void learn433(int type){
        final JSONObject data = new JSONObject();
        try{
            data.put("id",id);
            data.put("type",1);
        }catch(Exception ex){}
        if(type==-1) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(type==0?R.string.msg_learnConfirm1:R.string.msg_learnConfirm2);
        builder.setPositiveButton(context.getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The operation stays 24001. The task command 124001 is 24001 plus 1 times 100000,
                // which is the same scheme learnOver uses.
                HttpMethod learnTerminal = new HttpMethod(24001, data);
                // learn step type 1 encoded in the command id
                execlearn(124001, learnTerminal, context.getString(R.string.msg_waitting));
            }
        });
        builder.setNegativeButton(context.getString(R.string.btn_cancel),null);
        builder.show();
    }

    /**
     * Cancelling the dialog, by back or by its cancel button, sends step 3. The done button sends
     * step 2.
     */
    public void learning(){
        ProgressDialog dlg = new ProgressDialog(context);
        dlg.setMessage(context.getString(R.string.msg_learnConfirm3));
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                learnOver(3);
            }
        });
        dlg.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                learnOver(3);
            }
        });
        dlg.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.btn_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // After sending step 2, the terminal is marked learned with status 1 locally,
                // without waiting for the reply. A classId 2 terminal is also set to 100 percent
                // and sent a control 100 with no waiting message.
                learnOver(2);
                try {
                    Terminal.this.learned = true;
                    Terminal.this.status=1;
                    if (Terminal.this.classId == 2) {
                        Terminal.this.percent = 100;
                        control(100, false);
                    }
                }
                catch(Exception ex){}
            }
        });
        dlg.show();
    }

    private void learnOver(int type){
        // the learn step type is encoded in the command id
        int command = 24001 + type * 100000;
        JSONObject data = new JSONObject();
        try{
            data.put("id",id);
            data.put("type",type);
        }catch(Exception ex){}
        // Only the task command differs between steps: type 2 gives 224001 and type 3 gives
        // 324001. The body also carries the type.
        HttpMethod learnTerminal = new HttpMethod(24001, data);
        execlearn(command,learnTerminal,"");
    }

    /**
     * Shows the same confirmation as learn433, but the body is built only when OK is pressed, and
     * the task command is a plain 24001 with no step added.
     */
    public void learn868(int type) {
        if(type==-1) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.app_name);
        builder.setMessage(type==0?R.string.msg_learnConfirm1:R.string.msg_learnConfirm2);
        builder.setPositiveButton(context.getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final JSONObject data = new JSONObject();
                try{
                    data.put("id",id);
                    data.put("type",1);
                }catch(Exception ex){}
                HttpMethod learnTerminal = new HttpMethod(24001, data);
                execlearn(24001, learnTerminal, context.getString(R.string.msg_waitting));
            }
        });
        builder.setNegativeButton(context.getString(R.string.btn_cancel),null);
        builder.create().show();
    }

    /**
     * Casts context to BaseActivity, so a context of any other type throws ClassCastException.
     * learnOver passes an empty message.
     */
    private void execlearn(int command,HttpMethod method,String message){
        HttpTask httpTask = new HttpTask(context, (BaseActivity)context, command, message, this);
        httpTask.execute(method);
    }

    public void control(int cmd){
        control(cmd,true);
    }

    public void control(int cmd,boolean needWaiting){
        command = cmd;
        final JSONObject data = new JSONObject();
        try{
            data.put("id",id);
            data.put("cmd",cmd);
        }catch(Exception ex){}
        HttpMethod hMethod = new HttpMethod(24002,data);
        // context must be a BaseActivity. needWaiting false passes an empty message.
        HttpTask httpTask = new HttpTask(context, (BaseActivity)context, 24002, needWaiting?context.getString(R.string.msg_waitting):"", this);
        httpTask.execute(hMethod);
    }

    /**
     * Sends operation 23010 with the given status. The local enabled and status fields are left
     * unchanged.
     */
    public void setEnable(int status){
        final JSONObject data = new JSONObject();
        try{
            data.put("id",id);
            data.put("status",status);
        }catch(Exception ex){}
        HttpMethod hMethod = new HttpMethod(23010,data);
        HttpTask httpTask = new HttpTask(context, (BaseActivity)context, 23010, context.getString(R.string.msg_waitting), this);
        httpTask.execute(hMethod);
    }

}
