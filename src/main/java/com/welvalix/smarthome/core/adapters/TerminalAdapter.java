/*
 * Binds a TerminalGroupList to an expandable list: each group header is titled by looking up the
 * group id in a class table chosen by boxType, and each child row gets a layout picked from the
 * terminal's learned flag, its class id and boxType. Row widgets get an lvButtonListener holding
 * an action code and the terminal; its onClick turns the code into a learn, control or setEnable
 * call on that terminal. Dimmer rows also get an lvSeekBarListener that sends the released slider
 * value. Both listeners read the adapter's boxType, and every row is inflated anew on each call.
 */
package com.welvalix.smarthome.core.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.Terminal;
import com.welvalix.smarthome.core.classes.TerminalGroup;
import com.welvalix.smarthome.core.classes.TerminalGroupList;

public class TerminalAdapter extends BaseExpandableListAdapter  {
    private LayoutInflater inflater;
    private TerminalGroupList list;
	private Context context;
	/**
	 * Value 1 gives switches and dimmers separate ON/OFF buttons, value 2 selects 868 learning,
	 * 868 group titles and the seek bar's status check, and any other value takes the non-1 and
	 * non-2 branches.
	 */
	private int boxType;
    SharedPreferences preference;
	

    public TerminalAdapter(Context context, int boxType, TerminalGroupList list)
    {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
        this.boxType = boxType;
        
        preference = context.getSharedPreferences("smarthome_terminal_notification", Context.MODE_PRIVATE);
        
    }    


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return list.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions; hasStableIds returns false, so nothing may rely on an id
        // surviving a data change.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
    {
    	View view = null;
    	
    	Terminal obj = list.get(groupPosition).getItems().get(childPosition);
    	obj.setContext(context);
    	// If an exception fires before any inflate, this recycled view is the one named and tagged
    	// below.
    	view = convertView;
    	try
    	{
	    	// An unlearned terminal skips the class switch and gets the generic row, whose button
	    	// sends code 0 to start learning.
	    	if(obj.isLearned())
	    	{
	    		switch(obj.getClassId())
				{
				case 1://开关	
					// With boxType 1 the ON and OFF buttons send codes 2 and 3, which onClick
					// turns into control(1) and control(2); other box types get one toggle image
					// whose code 1 flips the current status.
					if(boxType == 1) 
					{	
						view = inflater.inflate(R.layout.device_switch433, null);
						ImageView onView = (ImageView) view.findViewById(R.id.btn_on);//ON
				        onView.setOnClickListener(new lvButtonListener(2, obj));
				        ImageView offView = (ImageView) view.findViewById(R.id.btn_off);//OFF
				        offView.setOnClickListener(new lvButtonListener(3, obj));
					}
					else
					{
						view = inflater.inflate(R.layout.device_switch, null);
						ImageView switchView = (ImageView) view.findViewById(R.id.btn_switch);//开关
						// Both branches attach code 1; only the image differs, with status 1 drawn
						// as on.
						if(obj.getStatus()==1){
							switchView.setImageResource(R.drawable.switch_on);
					        switchView.setOnClickListener(new lvButtonListener(1, obj));
						}
						else{
							switchView.setImageResource(R.drawable.switch_off);
							switchView.setOnClickListener(new lvButtonListener(1, obj));
						}
					}				
					break;
				case 2://调光灯
                    // With boxType 1, ON (code 5) sends the stored percent or 100 if it is zero,
                    // and OFF (code 6) sends 0.
                    if(boxType == 1) 
					{	
						view = inflater.inflate(R.layout.device_dimmer433, null);
						ImageView onView = (ImageView) view.findViewById(R.id.btn_on);//ON
				        onView.setOnClickListener(new lvButtonListener(5, obj));
				        ImageView offView = (ImageView) view.findViewById(R.id.btn_off);//OFF
				        offView.setOnClickListener(new lvButtonListener(6, obj));
					}
					else
					{
						view = inflater.inflate(R.layout.device_dimmer, null);
						ImageView switchView = (ImageView) view.findViewById(R.id.btn_switch);//开关
						if(obj.getStatus()==1)
						{
							switchView.setImageResource(R.drawable.switch_on);
							switchView.setOnClickListener(new lvButtonListener(1, obj));
							
						}
						else
						{
							switchView.setImageResource(R.drawable.switch_off);
							switchView.setOnClickListener(new lvButtonListener(1, obj));
						}
					}
					// Both dimmer layouts carry this seek bar; it shows the stored percent only
					// while status is 1, so a dimmer in any other status shows an empty bar.
					SeekBar seekbar_dimmer =  (SeekBar) view.findViewById(R.id.seekBar1);
					seekbar_dimmer.setOnSeekBarChangeListener(new lvSeekBarListener(obj));
					if(obj.getStatus()==1) seekbar_dimmer.setProgress(obj.getPercent());
					else  seekbar_dimmer.setProgress(0);
					break;
				case 3://卷帘门、电机、窗帘
					view = inflater.inflate(R.layout.device_motor, null);
					ImageView upView =(ImageView) view.findViewById(R.id.btn_up);
					ImageView stopView =(ImageView) view.findViewById(R.id.btn_stop);
					ImageView downView =(ImageView) view.findViewById(R.id.btn_down);
					// Up, stop and down send codes 2, 4 and 3, which onClick maps to control(1),
					// control(3) and control(2).
					upView.setOnClickListener(new lvButtonListener(2, obj));
					stopView.setOnClickListener(new lvButtonListener(4, obj));
					downView.setOnClickListener(new lvButtonListener(3, obj));
					break;	
				case 4://温度、湿度
					view = inflater.inflate(R.layout.device_temperature, null);
					TextView tv_time = (TextView) view.findViewById(R.id.lb_time);
					
					String text_temperature = obj.getParameter();
					TextView tv_temperature = (TextView) view.findViewById(R.id.lb_wd);//温度
					TextView tv_humidity = (TextView) view.findViewById(R.id.lb_sd);//湿度
                    // The parameter is read as "temperature humidity rest", split at spaces; for
                    // "23.5 60 12:30" the labels get "23.5", "60" and the update text followed by
                    // "12:30". Without a space after the humidity, indexOf gives -1, substring
                    // throws, and the outer catch leaves the labels set so far.
                    if(text_temperature.length() > 0) {
                    	String temperature = text_temperature.substring(0, text_temperature.indexOf(" "));
                    	tv_temperature.setText(temperature.trim());                    	
                    	
                    	// Only the temperature's length is cut, so the separating space stays at
                    	// the front until trim removes it.
                    	text_temperature = text_temperature.substring(temperature.length());
                    	text_temperature = text_temperature.trim();
                    	String humidity = text_temperature.substring(0, text_temperature.indexOf(" "));
                    	tv_humidity.setText(humidity.trim());
                    	
                    	text_temperature = text_temperature.substring(humidity.length());
                    	text_temperature = text_temperature.trim();
                    	tv_time.setText(context.getString(R.string.updatedat) + " " + text_temperature.trim());
                    	
                    }
                    else{
                    	tv_temperature.setText("");
                    	tv_humidity.setText("");
                    	tv_time.setText(context.getString(R.string.notempdata));
                    }
                    
					break;	
				case 5://红外开关
					view = inflater.inflate(R.layout.device_sensor, null);
					TextView tv_alarm_sensor = (TextView) view.findViewById(R.id.lb_time);		
					
					if(obj.getParameter().length() > 0) tv_alarm_sensor.setText(context.getString(R.string.lastalarm) +" "+obj.getParameter());
					else tv_alarm_sensor.setText(context.getString(R.string.noalarm));
					
					ImageView stateView3 = (ImageView) view.findViewById(R.id.btn_state);//设防撤防
					// Tapping toggles arming: an enabled terminal gets code 202, which calls
					// setEnable(0), and a disabled one gets 201, which calls setEnable(1).
					if(obj.isEnabled())
					{
						stateView3.setImageResource(R.drawable.i_state_on);
						stateView3.setOnClickListener(new lvButtonListener(202, obj));
					}
					else
					{
						stateView3.setImageResource(R.drawable.i_state_off);
						stateView3.setOnClickListener(new lvButtonListener(201, obj));
					}
					break;
				case 6://报警器
					view = inflater.inflate(R.layout.device_alarm, null);
					
					ImageView switchView2 = (ImageView) view.findViewById(R.id.btn_switch);//开关
					ImageView alarmView = (ImageView) view.findViewById(R.id.btn_alarm);//报警
					ImageView closeView = (ImageView) view.findViewById(R.id.btn_close);//关闭报警
					// Alarm and close send codes 193 and 194, which become control(3) and
					// control(4).
					alarmView.setOnClickListener(new lvButtonListener(193, obj));
					closeView.setOnClickListener(new lvButtonListener(194, obj));
					
					// Statuses 1 and 3 make the switch send 192, giving control(2); status 2 draws
					// it off and sends 191, giving control(1). Any other status leaves the switch
					// without a listener and with the layout's own image.
					switch(obj.getStatus())
					{
					case 1:
						switchView2.setOnClickListener(new lvButtonListener(192, obj));
						break;
					case 2:
						switchView2.setOnClickListener(new lvButtonListener(191, obj));
						switchView2.setImageResource(R.drawable.switch_off);
						break;
					case 3:
						switchView2.setOnClickListener(new lvButtonListener(192, obj));
						break;
					}
					
					ImageView imgBattery = (ImageView) view.findViewById(R.id.imgBattery);
					// Only a non-null true "battery" property shows the icon; a value that is not
					// a Boolean throws here and is swallowed by the outer catch.
					if(obj.getProperties().get("battery")!=null)
					{
						if((Boolean) obj.getProperties().get("battery"))
							imgBattery.setVisibility(View.VISIBLE);
					}

					TextView tv_time6 = (TextView) view.findViewById(R.id.lb_time);		
					if(obj.getParameter().length() > 0) tv_time6.setText(context.getString(R.string.lastalarm)+ " "+obj.getParameter());
					else tv_time6.setText(context.getString(R.string.noalarm));
					
					ImageView stateView4 = (ImageView) view.findViewById(R.id.btn_state);//设防/撤防
					if(obj.isEnabled())
					{
						stateView4.setImageResource(R.drawable.i_state_on);
						stateView4.setOnClickListener(new lvButtonListener(202, obj));
					}
					else
					{
						stateView4.setImageResource(R.drawable.i_state_off);
						stateView4.setOnClickListener(new lvButtonListener(201, obj));
					}
					
					break;
				case 7://电表
					view = inflater.inflate(R.layout.device_power, null);
					ImageView switchView3 = (ImageView) view.findViewById(R.id.btn_switch);//开关
					// When on, the parameter is parsed as whole watts, so "150" shows the
					// active-power label plus "150W". An empty or non-numeric parameter throws and
					// leaves the power text unset; when off, 0W is shown whatever the parameter
					// holds.
					if(obj.getStatus()==1){
						switchView3.setImageResource(R.drawable.switch_on);
						switchView3.setOnClickListener(new lvButtonListener(1, obj));
						TextView tv_p = (TextView) view.findViewById(R.id.txt_power);
					    tv_p.setText(String.format("%s %dW", context.getString(R.string.activePower), Integer.parseInt(obj.getParameter())));
					}
					else{
						switchView3.setImageResource(R.drawable.switch_off);
						switchView3.setOnClickListener(new lvButtonListener(1, obj));
						TextView tv_p = (TextView) view.findViewById(R.id.txt_power);
						tv_p.setText(String.format("%s %dW", context.getString(R.string.activePower), 0));
					}
					break;
				case 8://红外转发器
					view = inflater.inflate(R.layout.device_infrared, null);
					
					ImageView ktView = (ImageView) view.findViewById(R.id.btnKT);//空调
					ImageView tvView = (ImageView) view.findViewById(R.id.btnTV);//电视
					ImageView qtView = (ImageView) view.findViewById(R.id.btnQT);//其他
					ktView.setOnClickListener(new lvButtonListener(101, obj));
					tvView.setOnClickListener(new lvButtonListener(102, obj));
					qtView.setOnClickListener(new lvButtonListener(103, obj));					
					break;
				case 9://可视门铃
					view = inflater.inflate(R.layout.device_doorring, null);
					TextView tv_time9 = (TextView) view.findViewById(R.id.lb_time);		
					if(obj.getParameter().length() > 0) tv_time9.setText(context.getString(R.string.lastalarm)+" "+ obj.getParameter());
					else tv_time9.setText(context.getString(R.string.noalarm));
					
					ImageView stateView7 = (ImageView) view.findViewById(R.id.btn_state);//设防/撤防
					if(obj.isEnabled())
					{
						stateView7.setImageResource(R.drawable.i_state_on);
						stateView7.setOnClickListener(new lvButtonListener(202, obj));
					}
					else
					{
						stateView7.setImageResource(R.drawable.i_state_off);
						stateView7.setOnClickListener(new lvButtonListener(201, obj));
					}					
					break;
					
				// Unknown class ids get the generic row with no listener.
				default:
					view = inflater.inflate(R.layout.device_item, null);		
					break;
				}
				
			}
	    	else
	    	{
	    		view = inflater.inflate(R.layout.device_item, null);
	    		ImageView learnView = (ImageView) view.findViewById(R.id.btn_switch);//模块学习
		    	learnView.setOnClickListener(new lvButtonListener(0, obj));
	    	}
    	}catch(Exception e){}
    	
    	
		TextView name = (TextView) view.findViewById(R.id.txt_name);
		name.setText(obj.getName());
		
		// Child rows carry group and child positions; group headers put -1 in the first tag, so
		// code reading these tags can tell headers from children.
		view.setTag(R.id.tag_first, groupPosition);//设置第一个tag
		view.setTag(R.id.tag_second, childPosition);//设置第二个tag
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	return list.get(groupPosition).itemCount();    
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
    {    	
    	// If list.get or inflate throws, the recycled convertView is returned untitled and
    	// untagged.
    	View view = convertView;
    	TerminalGroup tg = null;
        
       try {
        
		tg = list.get(groupPosition);
		view = inflater.inflate(R.layout.device_groupheader, null);
		
         RelativeLayout  titleLayout = (RelativeLayout) view.findViewById(R.id.titleLayout);
         TextView title = (TextView) view.findViewById(R.id.itemTitle);
        
         // Value 2 reads the group title from the 868 class table; any other boxType reads it from
         // the 433 table, keyed by the group id.
         switch(this.boxType)
         {
         case 2:
        	 title.setText(MyApplication.terminalClass868().getObjName(tg.getId()));
        	 break;
         default:
        	 title.setText(MyApplication.terminalClass433().getObjName(tg.getId()));
        	 break;
         }
         
		view.setTag(R.id.tag_first, -1);//设置第一个tag 
		view.setTag(R.id.tag_second, groupPosition);//设置第二个tag
       } catch (Exception e) {}

        
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
    

    /**
     * Built during row binding with an action code and a terminal. Codes: 0 learns, 1 toggles, 2–4
     * send control(code−1), 5 and 6 turn a dimmer on or off, 191–194 send control(code−190), and
     * 201/202 set enabled to 1/0. Exceptions in onClick are swallowed.
     */
    private class lvButtonListener implements View.OnClickListener
    {
    	private Terminal obj;
    	private int type;
		
		lvButtonListener(int type, Terminal obj)
		{
			this.obj = obj;
			this.type = type;
		}

		@Override
		public void onClick(View view) 
		{
			
			try
			{
				switch(type)
				{
				case 0://学习
					// The learn mode comes from Common for this boxType and class id; boxType 2
					// learns over 868, and every other value learns over 433.
					int learnMode = Common.getLearnMode(boxType, obj.getClassId());
					if(boxType==2)
						 obj.learn868(learnMode);
					else
	    			     obj.learn433(learnMode);
	    			break;
	    		
				case 1://开关
					int status = 0;
					// Status 1 becomes 2, 2 becomes 1 and 4 becomes 3, so an on switch (1) sends
					// 2; any other status leaves 0.
					switch(obj.getStatus())
					{
					case 1:
						status = 2;
						break;
					case 2:
						status = 1;
						break;
					case 4:
						status = 3;
						break;
					}
					// For a dimmer, turning on (target 1) sends the stored percent instead:
					// percent 40 sends 40, and percent 0 is stored as 100 and sends 100. Any other
					// target sends 0.
					if(obj.getClassId()==2)//调光灯：开灯时使用百分比，否则为0
					{
						if(status==1)
						{
							status = obj.getPercent();
							if(status==0)
							{
								obj.setPercent(100);
								status = 100;
							}
						}
						else status = 0;
					}
					
					obj.control(status);
	    			break;
				case 5://开灯
					int percent = obj.getPercent();
					if(percent == 0)
					{
						obj.setPercent(100);
						percent = 100;
					}
					obj.control(percent);
					break;
				case 6://关灯
					obj.control(0);
					break;
					
				case 2://上升
				case 3://下降
				case 4://停止
					// Codes 2, 3 and 4 send 1, 2 and 3.
					obj.control(type - 1);
	    			break;
	    			
				case 191:
				case 192:
				case 193://报警
				case 194://关闭
					// Codes 191 to 194 send 1 to 4.
					obj.control(type - 190);
	    			break;
	    			
				case 201://设防
					obj.setEnable(1);
	                break;
				case 202://撤防
					obj.setEnable(0);
	                break;
				 
				}
			}catch(Exception e){}
				
		}
    }
    
    /**
     * Sends a value only when the finger is lifted; onProgressChanged is empty, so dragging itself
     * sends nothing.
     */
    private class lvSeekBarListener implements SeekBar.OnSeekBarChangeListener
	{
    	private Terminal obj;
    	
    	lvSeekBarListener(Terminal obj)
    	{
    		this.obj = obj;
    	}
    
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try
			{
				int status = obj.getStatus();
				
				// With boxType 2, a terminal in status 0 ignores the slider.
				if(boxType==2&&status==0) return;
				
				int progress = seekBar.getProgress();
				// A value equal to the stored percent sends nothing; for class 6 the value is
				// shifted by 50, so progress 30 sends control(80). The stored percent is not
				// updated here.
				if(progress==obj.getPercent()) return;
				else if(obj.getClassId()== 6) progress+=50;//报警器数值偏移50
				obj.control(progress);
			}catch(Exception e){}
				
		}
	}
}
