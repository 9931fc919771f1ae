/*
 * Shows Timer entries as rows with on and off times, a weekday bar and a state toggle. Tapping the
 * toggle sends request 25004 with the timer id and the new status through an HttpTask. The context
 * is cast to TimerActivity for that task, so the adapter must be built with a TimerActivity as its
 * context.
 */
package com.welvalix.smarthome.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.activities.TimerActivity;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.RsWeekenBar;
import com.welvalix.smarthome.core.classes.Timer;
import com.welvalix.smarthome.core.classes.TimerList;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONObject;

public class TimerAdapter extends BaseAdapter {
	
	public TimerList list;
	private Context context;
	LayoutInflater inflater;

	public TimerAdapter(Context context, TimerList list)
    {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
    }
	
	/**
	 * type is the status value sent for the timer: 0 when the row was drawn on, otherwise 1.
	 */
	private class lvButtonListener implements View.OnClickListener
	{
    	private Timer obj;
    	private int type;
		
		lvButtonListener(int type, Timer obj)
		{
			this.obj = obj;
			this.type = type;
		}

		@Override
		public void onClick(View view) 
		{		
				JSONObject jo = new JSONObject();
				try
				{
    				jo.put("id", obj.getId());
    				jo.put("status", type);
    			}
				catch(Exception e){}
				
    			HttpMethod get_method = new HttpMethod(25004, jo);    		
    			// The same Timer is passed to the task along with request code 25004.
    			new HttpTask(context, (TimerActivity)context, 25004, context.getString(R.string.msg_waitting), obj).execute(get_method);
				
		}
    }

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position that makes list.get throw yields null instead of an exception.
		try{return list.get(position);}catch(Exception e){}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = null;
		Timer timer = null;
		try
		{
			timer = (Timer) getItem(position);
			view = inflater.inflate(R.layout.listitem_timer, null);			
		}catch(Exception e){return convertView;}
		
		try
		{
			//定时时间
			TextView tv_ontime = (TextView)view.findViewById(R.id.lb_on);
			TextView tv_ontime2 = (TextView)view.findViewById(R.id.lb_ontime);
			// An empty on time shows "00:00" in the lighter colour with the label unselected, so
			// an unset time looks different from a real one.
			if(timer.getOnTime().equals("")){
				tv_ontime.setSelected(false);
				tv_ontime2.setText("00:00");
				tv_ontime2.setTextColor(context.getResources().getColor(R.color.colorItemTitle1));
			}
			else
			{
				tv_ontime.setSelected(true);
				tv_ontime2.setText(timer.getOnTime());
				tv_ontime2.setTextColor(context.getResources().getColor(R.color.colorBlack));
			}
			
			TextView tv_offtime = (TextView)view.findViewById(R.id.lb_off);
			TextView tv_offtime2 = (TextView)view.findViewById(R.id.lb_offtime);
			if(timer.getOffTime().equals("")){
				tv_offtime.setSelected(false);
				tv_offtime2.setText("00:00");
				tv_offtime2.setTextColor(context.getResources().getColor(R.color.colorItemTitle1));
			}
			else
			{
				tv_offtime.setSelected(true);
				tv_offtime2.setText(timer.getOffTime());
				tv_offtime2.setTextColor(context.getResources().getColor(R.color.colorBlack));
			}
			
			RsWeekenBar weeken = (RsWeekenBar)view.findViewById(R.id.weekenbar);
			// The bar gets the timer type and days along with the same black and item-title
			// colours used for the time labels.
			weeken.init(false,  timer.getTimerType(), timer.getTimerDays(), 
									 							context.getResources().getColor(R.color.colorBlack),
									 							context.getResources().getColor(R.color.colorItemTitle1));
			
			//开关
			ImageView stateView = (ImageView) view.findViewById(R.id.btn_state);
			// Status 1 shows on, and tapping sends status 0; any other status shows off, and
			// tapping sends 1.
			if(timer.getStatus() == 1)
			{
				stateView.setImageResource(R.drawable.i_state_on);
				stateView.setOnClickListener(new lvButtonListener(0, timer));
			}
			else
			{
				stateView.setImageResource(R.drawable.i_state_off);
				stateView.setOnClickListener(new lvButtonListener(1, timer));
			}
		}catch(Exception e){}
		
		return view;
	}
	
}
