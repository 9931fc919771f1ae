package com.welvalix.smarthome.core.classes;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvalix.smarthome.core.R;

/**
 * Row of seven day labels (sun to sat). A label's selected state marks a chosen day: selected
 * labels show color1 and unselected ones show color2.
 */
public class RsWeekenBar extends RelativeLayout {

    private TextView sun, mon,tue,wed,thu,fri,sat;
    private int color1,color2;

    public RsWeekenBar(Context context,AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Call after the child views are inflated. days 0 selects the days named in abc, days 1
     * selects all seven, and any other value leaves every day unselected. btnclicked toggles, so a
     * day must start unselected for these calls to select it.
     */
    public void init(boolean edit,int days,String abc,int col1,int col2){
        color1 = col1;
        color2 = col2;

        sun=(TextView)findViewById(R.id.sun);
        sun.setClickable(edit);
        mon=(TextView)findViewById(R.id.mon);
        mon.setClickable(edit);
        tue=(TextView)findViewById(R.id.tue);
        tue.setClickable(edit);
        wed=(TextView)findViewById(R.id.wed);
        wed.setClickable(edit);
        thu=(TextView)findViewById(R.id.thu);
        thu.setClickable(edit);
        fri=(TextView)findViewById(R.id.fri);
        fri.setClickable(edit);
        sat=(TextView)findViewById(R.id.sat);
        sat.setClickable(edit);

        // Every label starts in the unselected colour before the selection below is applied.
        sun.setTextColor(color2);
        mon.setTextColor(color2);
        tue.setTextColor(color2);
        wed.setTextColor(color2);
        thu.setTextColor(color2);
        fri.setTextColor(color2);
        sat.setTextColor(color2);


        switch(days)
        {
            case 0:
                // Substring match, so the names may appear in any order or separator. A null abc
                // throws NullPointerException here.
                if(abc.indexOf("Sunday")>=0) btnclicked(sun);
                if(abc.indexOf("Monday")>=0) btnclicked(mon);
                if(abc.indexOf("Tuesday")>=0) btnclicked(tue);
                if(abc.indexOf("Wednesday")>=0) btnclicked(wed);
                if(abc.indexOf("Thursday")>=0) btnclicked(thu);
                if(abc.indexOf("Friday")>=0) btnclicked(fri);
                if(abc.indexOf("Saturday")>=0) btnclicked(sat);
                break;
            case 1:
                btnclicked(sun);
                btnclicked(mon);
                btnclicked(tue);
                btnclicked(wed);
                btnclicked(thu);
                btnclicked(fri);
                btnclicked(sat);
                break;
        }

        // Only edit mode gets the item background and tap-to-toggle listeners. Read-only mode
        // instead shows larger bold text.
        if(edit){
            sun.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            mon.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            tue.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            wed.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            thu.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            fri.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            sat.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            sun.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnclicked(v);
                }
            });
            mon.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnclicked(v);
                }
            });
            tue.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnclicked(v);
                }
            });
            wed.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnclicked(v);
                }
            });
            thu.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnclicked(v);
                }
            });
            fri.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnclicked(v);
                }
            });
            sat.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    btnclicked(v);
                }
            });
        }
        else{
            // setTextSize(float) takes scaled pixels (sp).
            sun.setTextSize(16);
            sun.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            mon.setTextSize(16);
            mon.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            tue.setTextSize(16);
            tue.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            wed.setTextSize(16);
            wed.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            thu.setTextSize(16);
            thu.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            fri.setTextSize(16);
            fri.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            sat.setTextSize(16);
            sat.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

    }

    /**
     * Appends ",Day" for each selected day and never clears abc first. Returns 2 for none, 1 for
     * all seven, 0 otherwise; 0 and 1 match init's days codes. Example: Monday and Friday selected
     * appends ",Monday,Friday" and returns 0.
     */
    public int getDays(StringBuffer abc)
    {
        int acount=0;

        if(sun.isSelected()) {
            abc.append(",Sunday");
            acount++;
        }
        if(mon.isSelected()) {
            abc.append(",Monday");
            acount++;
        }
        if(tue.isSelected()) {
            abc.append(",Tuesday");
            acount++;
        }
        if(wed.isSelected()) {
            abc.append(",Wednesday");
            acount++;
        }
        if(thu.isSelected()) {
            abc.append(",Thursday");
            acount++;
        }
        if(fri.isSelected()) {
            abc.append(",Friday");
            acount++;
        }
        if(sat.isSelected()) {
            abc.append(",Saturday");
            acount++;
        }
        if(acount==0) return 2;
        if(acount==7) return 1;
        return 0;
    }

    private void btnclicked(View v)
    {
        // Flips the selection, then sets the colour from the new state.
        v.setSelected(!v.isSelected());
        if(v.isSelected()) ((TextView)v).setTextColor(color1);
        else ((TextView)v).setTextColor(color2);
    }


}
