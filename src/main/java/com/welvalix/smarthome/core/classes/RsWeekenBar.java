/*
 * A weekday picker built from seven child TextViews, which init finds by id. init must run after
 * inflation and before getDays or any click. A day's choice lives only in its label's View
 * selected flag: toggleDay flips that flag and recolours the label, and getDays reads the flags
 * back as a comma-prefixed name list plus a code. The string and code that getDays produces can be
 * passed back to init to restore the same days, as long as the labels start unselected.
 */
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
 * labels show selectedColor and unselected ones show unselectedColor.
 */
public class RsWeekenBar extends RelativeLayout {

    /**
     * Set only in init, and every other method dereferences them, so calling getDays before init
     * throws NullPointerException.
     */
    private TextView sun, mon,tue,wed,thu,fri,sat;
    /**
     * Stored by init so that toggleDay can recolour labels on later clicks as well as during init.
     */
    private int selectedColor,unselectedColor;

    /**
     * The two-argument constructor is the one used when the view is inflated from XML. It does no
     * setup itself.
     */
    public RsWeekenBar(Context context,AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Call after the child views are inflated. days 0 selects the days named in dayNames, days 1
     * selects all seven, and any other value leaves every day unselected. toggleDay toggles, so a
     * day must start unselected for these calls to select it.
     */
    public void init(boolean edit,int days,String dayNames,int selectedColor,int unselectedColor){
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;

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

        // Only the colours are reset here, not the selected flags. On a second init a label that
        // is already selected would show unselectedColor, and the toggleDay below would then
        // unselect it.
        sun.setTextColor(unselectedColor);
        mon.setTextColor(unselectedColor);
        tue.setTextColor(unselectedColor);
        wed.setTextColor(unselectedColor);
        thu.setTextColor(unselectedColor);
        fri.setTextColor(unselectedColor);
        sat.setTextColor(unselectedColor);


        // Code 2, which getDays returns for no days, lands in neither case, so no day is selected.
        switch(days)
        {
            case 0:
                // Substring match, so the names may appear in any order or separator. A null
                // dayNames throws NullPointerException here.
                if(dayNames.indexOf("Sunday")>=0) toggleDay(sun);
                if(dayNames.indexOf("Monday")>=0) toggleDay(mon);
                if(dayNames.indexOf("Tuesday")>=0) toggleDay(tue);
                if(dayNames.indexOf("Wednesday")>=0) toggleDay(wed);
                if(dayNames.indexOf("Thursday")>=0) toggleDay(thu);
                if(dayNames.indexOf("Friday")>=0) toggleDay(fri);
                if(dayNames.indexOf("Saturday")>=0) toggleDay(sat);
                break;
            case 1:
                toggleDay(sun);
                toggleDay(mon);
                toggleDay(tue);
                toggleDay(wed);
                toggleDay(thu);
                toggleDay(fri);
                toggleDay(sat);
                break;
        }

        // In edit mode each label gets the item background and a click listener. In read-only mode
        // the labels stay unclickable and get larger bold text instead.
        if(edit){
            sun.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            mon.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            tue.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            wed.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            thu.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            fri.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            sat.setBackground(getResources().getDrawable(R.drawable.weekenbaritem));
            // Each listener passes the clicked view, which is the label itself, to toggleDay, so
            // one click flips that day's flag and colour.
            sun.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    toggleDay(v);
                }
            });
            mon.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    toggleDay(v);
                }
            });
            tue.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    toggleDay(v);
                }
            });
            wed.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    toggleDay(v);
                }
            });
            thu.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    toggleDay(v);
                }
            });
            fri.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    toggleDay(v);
                }
            });
            sat.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    toggleDay(v);
                }
            });
        }
        else{
            // setTextSize with a plain number uses scaled pixels, so this is 16sp.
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
     * Appends ",Day" for each selected day and never clears dayNames first. Returns 2 for none, 1 for
     * all seven, 0 otherwise; 0 and 1 match init's days codes. Example: Monday and Friday selected
     * appends ",Monday,Friday" and returns 0.
     */
    public int getDays(StringBuffer dayNames)
    {
        int count=0;

        if(sun.isSelected()) {
            dayNames.append(",Sunday");
            count++;
        }
        if(mon.isSelected()) {
            dayNames.append(",Monday");
            count++;
        }
        if(tue.isSelected()) {
            dayNames.append(",Tuesday");
            count++;
        }
        if(wed.isSelected()) {
            dayNames.append(",Wednesday");
            count++;
        }
        if(thu.isSelected()) {
            dayNames.append(",Thursday");
            count++;
        }
        if(fri.isSelected()) {
            dayNames.append(",Friday");
            count++;
        }
        if(sat.isSelected()) {
            dayNames.append(",Saturday");
            count++;
        }
        // With no day selected nothing was appended, so dayNames is unchanged when 2 is returned.
        if(count==0) return 2;
        if(count==7) return 1;
        return 0;
    }

    /**
     * Flips the flag first, then picks the colour from the new state. The cast holds because it is
     * only called with the seven labels.
     */
    private void toggleDay(View v)
    {
        v.setSelected(!v.isSelected());
        if(v.isSelected()) ((TextView)v).setTextColor(selectedColor);
        else ((TextView)v).setTextColor(unselectedColor);
    }


}
