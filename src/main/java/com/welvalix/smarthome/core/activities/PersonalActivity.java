/*
 * Lets the signed-in member edit nickname, email, time zone and the DST flag, then saves them
 * through an HttpTask. Both network replies come back to onTaskExcuted, which tells them apart by
 * task id: 20200 refills the cached time zone and device class lists, and any other id is treated
 * as the save reply. The form starts from MyApplication.getMember(). That shared member is changed
 * only after the server answers Data 1, and then the activity finishes with result 20. The DST
 * checkbox is shown only while the selected zone's entry has value 1; otherwise it is hidden and
 * unchecked.
 */
package com.welvalix.smarthome.core.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.Member;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.tasks.HttpTask;
import com.welvalix.smarthome.core.tasks.InitializeTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalActivity extends BaseActivity {

    private EditText txt_nickName;
    private EditText txt_email;
    private Spinner zoneSpinner;
    private CheckBox ckdst;
    /**
     * Spinner positions index this list directly. Position 0 counts as "no zone" in updateDst and
     * submit, and the fill in onTaskExcuted puts a blank entry there.
     */
    private SimpleObjList timeZones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);

        ((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        txt_nickName = findViewById(R.id.txt_nickName);
        txt_nickName.setText(MyApplication.getMember().getNickName());

        txt_email = findViewById(R.id.txt_email);
        txt_email.setText(MyApplication.getMember().getEmail());

        ckdst = findViewById(R.id.ck_dst);

        zoneSpinner = findViewById(R.id.sp_zone);
        // The listener is attached before any adapter exists, so it reacts both to the first
        // selection made in showZones and to later user picks.
        zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                updateDst(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                updateDst(-1);
            }
        });
        zoneSpinner.setPrompt(getString(R.string.zone));
        timeZones = MyApplication.timeZones();
        // With no cached time zones, InitializeTask is started and the spinner gets its adapter
        // when the reply arrives (onTaskExcuted).
        if (timeZones.size() == 0) {
            new InitializeTask(PersonalActivity.this, MyApplication.mCustomerId).execute();
        }
        else {
            showZones();
        }
        // This runs after showZones, so the member's stored flag is the last thing to set the
        // check state, overriding the uncheck that updateDst may have done.
        ckdst.setChecked(MyApplication.getMember().isDstEnabled());

        ((Button) findViewById(R.id.btn_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
    }

    private void showZones() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(PersonalActivity.this,
                android.R.layout.simple_spinner_item, timeZones.nameArray());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zoneSpinner.setAdapter(adapter);
        // getIndex maps the member's stored zone to a spinner position, which then drives the
        // checkbox through updateDst straight away.
        zoneSpinner.setSelection(timeZones.getIndex(MyApplication.getMember().getZone()), true);
        updateDst(zoneSpinner.getSelectedItemPosition());
    }

    /**
     * position is a spinner index, or -1 when nothing is selected. Both -1 and 0 (the blank entry)
     * hide the box and clear it.
     */
    private void updateDst(int position) {
        if (position <= 0) {
            ckdst.setVisibility(View.INVISIBLE);
            ckdst.setChecked(false);
        }
        else if (timeZones.get(position).getValue().equals(1)) {
            ckdst.setVisibility(View.VISIBLE);
        }
        else {
            ckdst.setVisibility(View.INVISIBLE);
            ckdst.setChecked(false);
        }
    }

    private void submit() {
        String email = txt_email.getText().toString().trim();
        if (email.length() > 0 && !Common.strMatch(email, "[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+")) {
            Common.alert(getString(R.string.msg_invalidEmail), PersonalActivity.this);
            return;
        }
        // Position 0 is the blank entry, so a real zone must be chosen before anything is sent.
        if (zoneSpinner.getSelectedItemPosition() <= 0) {
            Toast.makeText(this, getString(R.string.msg_notimezone), Toast.LENGTH_LONG).show();
            return;
        }

        // A fresh Member carries only the edited fields plus the id. It is sent under request and
        // task id 21004 and passed to HttpTask as the extra.
        Member member = new Member();
        member.setId(MyApplication.getMember().getId());
        member.setNickName(txt_nickName.getText().toString().trim());
        member.setEmail(email);
        member.setZone(MyApplication.timeZones().get(zoneSpinner.getSelectedItemPosition()).getId());
        member.setDstEnabled(ckdst.isChecked());

        HttpMethod method = new HttpMethod(21004, member.toJSONObject());
        new HttpTask(PersonalActivity.this, PersonalActivity.this, 21004, getString(R.string.msg_submitting), member)
                .execute(method);
    }



    @Override
    public void onTaskExcuted(int taskId, Object result, Object extra) {
        // A null result means the request produced no reply, for either task id.
        if (result == null) {
            Toast.makeText(PersonalActivity.this, getString(R.string.msg_networkfailed), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            JSONObject json = (JSONObject) result;
            // 20200: time zones (with the blank entry 0), then the 433 and 868 device classes
            if (taskId == 20200) {
                JSONArray data = json.getJSONArray("Data");
                SimpleObjList[] lists = { timeZones, MyApplication.terminalClass433(), MyApplication.terminalClass868() };
                for (int l = 0; l < lists.length; l++) {
                    JSONArray items = data.getJSONObject(l).getJSONArray("Items");
                    // Each list is cleared and refilled in place, from the Data entry at the same
                    // index, 0 to 2.
                    lists[l].clear();
                    if (l == 0) {
                        // The blank entry goes in before the server items, so server zone i ends
                        // up at spinner position i + 1.
                        lists[l].add(0, "");
                    }
                    for (int i = 0; i < items.length(); i++) {
                        lists[l].add(items.getJSONObject(i));
                    }
                }
                showZones();
                ckdst.setChecked(MyApplication.getMember().isDstEnabled());
                return;
            }
            // Any save reply whose Data is not 1 leaves the shared member untouched.
            if (json.getInt("Data") != 1) {
                Common.alert(getString(R.string.msg_saveFailed), PersonalActivity.this);
                return;
            }

            // The shared member is refreshed by rereading the form fields rather than the Member
            // that was sent.
            MyApplication.getMember().setNickName(txt_nickName.getText().toString().trim());
            MyApplication.getMember().setEmail(txt_email.getText().toString().trim());
            MyApplication.getMember().setZone(MyApplication.timeZones().get(zoneSpinner.getSelectedItemPosition()).getId());
            // DST is stored as enabled only if the box is checked and the chosen zone's value is
            // 1. A checked but hidden box therefore saves as false.
            MyApplication.getMember().setDstEnabled(ckdst.isChecked() &&
                    MyApplication.timeZones().get(zoneSpinner.getSelectedItemPosition()).getValue().equals(1));
            // Result 20 signals a saved profile to the caller. The back button returns
            // RESULT_CANCELED.
            setResult(20, null);
            finish();
        }
        catch (Exception e) {
            // A failed cast or a missing JSON key lands here, and the exception message is shown
            // in an alert.
            Common.alert(e.getMessage(), PersonalActivity.this);
        }
    }
}
