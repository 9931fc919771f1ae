/*
 * Shows and controls the single device held in MyApplication.mTerminal. onCreate hands it to
 * initView, which picks a layout and an init method from the device's class id and the control box
 * type, and builds a menu whose entries depend on whether the member owns the box. Buttons and
 * sliders go through sendCmd, which stores the command on the terminal and posts request 24002
 * through HttpTask. Replies come back to onTaskExcuted keyed by the same request ids, which
 * dispatches them to updateTerminal, the render methods or the learn handlers. The terminal, the
 * view fields set by whichever init method ran, and the relearn flag are shared by all of these
 * steps.
 */
package com.welvalix.smarthome.core.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.adapters.SimpleObjAdapter;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.classes.SimpleObj;
import com.welvalix.smarthome.core.classes.SimpleObjList;
import com.welvalix.smarthome.core.classes.Terminal;
import com.welvalix.smarthome.core.tasks.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设备详情
 *
 */
public class DeviceActivity extends BaseActivity {
	/**
	 * Assigned from MyApplication.mTerminal, so status, percent and parameter changes made here
	 * land on that same shared object.
	 */
	private Terminal terminal;
	private TextView lb_title, lbTime, lbWd, lbSd;
	/**
	 * Only the views that the chosen init method looks up are assigned; the rest stay null, which
	 * is why updateTerminal checks btn_switch and seekBar before using them.
	 */
	private ImageView btn_switch, btn_on, btn_off, btn_up, btn_down, btn_stop, btn_alarm, 
			btn_close;
	private ImageButton btn_refresh;
	private TextView lb_total, lb_power, lb_voltage, lb_line;
	private ImageButton btn_clear;
	private ImageView btn_learn;
	/**
	 * Present only for the dimmer and alarm layouts; its progress is the device percent.
	 */
	private SeekBar seekBar;

	private SimpleObjAdapter adapter;
	private ListView listView;
	/**
	 * Item ids are the action codes menuItemClicked switches on; initView clears and refills the
	 * list on every run.
	 */
	private SimpleObjList menuItems;

	/**
	 * Set to true whenever initView finds the device learned and never cleared. The learn handlers
	 * rebuild the screen only while it is false, so that happens once: for a screen opened on an
	 * unlearned device after learning succeeds.
	 */
	private boolean relearn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before initView, because initView and every init method read this field.
		terminal = MyApplication.mTerminal;

		// Created before initView, which clears and fills it.
		menuItems = new SimpleObjList();

		initView();
	}


	// /////////////////////////初始化///////////////////////////////
	private void initView() {
		// initView can run again after a successful learn; without this clear the owner items
		// would be added twice.
		menuItems.clear();
		// 只有主人才能重命名
		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			// The sortId 1 label matches renameDevice, which sends sortId 1 devices to
			// FixDeviceEditorActivity.
			if (terminal.getSortId() == 1)
				menuItems.add(10, getString(R.string.mi_rename1));
			else
				menuItems.add(10, getString(R.string.mi_rename));
		}

		// Learned devices get a layout chosen by class id, and their init method adds
		// class-specific menu items. Unlearned devices get only the learn screen plus the owner
		// items below.
		if (terminal.isLearned()) {
			relearn = true;

			switch (terminal.getClassId()) {
			case 5: // 传感器
			case 9: // 传感器
				setContentView(R.layout.activity_device_sensor);
				initSensor();
				// Runs after initSensor because that method is what assigns btn_refresh.
				btn_refresh.setVisibility(View.VISIBLE);
				break;
			case 6: // 报警器
				setContentView(R.layout.activity_device_alarm);
				initAlarm();
				btn_refresh.setVisibility(View.VISIBLE);
				break;
			case 1: // 开关
				// Box type 1 uses the 433 layouts with separate on and off buttons. Any other type
				// uses the single toggle that reflects the current status.
				if (MyApplication.mCtrlBox.getType() == 1) {
					setContentView(R.layout.activity_device_switch433);
					initSwitch433();
				} else {
					setContentView(R.layout.activity_device_switch);
					initSwitch();
				}
				break;
			case 2: // 调光
				if (MyApplication.mCtrlBox.getType() == 1) {
					setContentView(R.layout.activity_device_dimmer433);
					initDimmer433();
				} else {
					setContentView(R.layout.activity_device_dimmer);
					initDimmer();
				}
				break;
			case 3: // 电机
				setContentView(R.layout.activity_device_motor);
				initMotor();
				break;
			case 4: // 温湿度
				setContentView(R.layout.activity_device_temperature);
				initTemperature();
				btn_refresh.setVisibility(View.VISIBLE);
				break;
			case 7: // 电量
				setContentView(R.layout.activity_device_power);
				initPower();
				btn_refresh.setVisibility(View.VISIBLE);
				break;
			}
			
		} else {
			setContentView(R.layout.activity_device_unlearn);
			initUnlearn();
		}
		
		// 只有主人才能删除、重新学习
		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			// Added after the class items so that relearn and delete come last in insertion order.
			// Relearn is offered only for learned devices whose sortId is not 1; delete is offered
			// to every owner.
			if (terminal.getSortId() != 1 && terminal.isLearned()) {
				menuItems.add(90, getString(R.string.mi_relearn));
			}
			menuItems.add(100, getString(R.string.mi_delete));
		}

		// The adapter is built only after every item has been added, so it sees the complete list.
		listView = (ListView) findViewById(R.id.listView1);
		adapter = new SimpleObjAdapter(this, menuItems, 3);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				SimpleObj item = (SimpleObj) parent.getItemAtPosition(position);
				// Any exception thrown by the chosen action is swallowed, so a failing action
				// shows nothing.
				try {
					menuItemClicked(item);
				} catch (Exception e) {

				}
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The title comes from the global terminal; onActivityResult refreshes it the same way
		// after a rename.
		lb_title=(TextView) findViewById(R.id.lb_title);
		lb_title.setText(MyApplication.mTerminal.getName());
	}

	// /////////////////////////刷新数据///////////////////////////////
	private void refreshData() {
		// Classes 4, 5, 6 and 9 fetch data through request 23011. Class 7 reloads power readings
		// with a dialog. Any other class does nothing; only layouts with a refresh button call
		// this.
		switch (terminal.getClassId()) {
		case 4: // 温湿度
		case 5: // 传感器
		case 6: // 报警器
		case 9: // 传感器
			getDeviceData();
			break;
		case 7:
			getPowerData(true);
			break;

		}
	}

	// /////////////////////////菜单///////////////////////////////
	private void menuItemClicked(SimpleObj item) {
		// These ids must match those passed to menuItems.add in initView and in the init methods.
		switch (item.getId()) {
		case 10: // 编辑、重命名
			renameDevice();
			break;
		case 20: // 定时
			openTimer();
			break;
		case 25: // 倒计时
			openCountdown();
			break;	
		case 30: // 操作日志
			openLogs();
			break;
		case 40: // 联动规则
			openMonitor();
			break;
		case 50: // 历史曲线
			openTemperatureChart();
			break;
		case 60: // 联动规则
			openSensorSettings();
			break;
		case 70: // 报警日志
			openSensorLogs();
			break;
		case 80: // 功率曲线
			openPowerChart();
			break;
		case 100: // 删除
			deleteDevice();
			break;
		case 90: // 重新学习
			terminal.setContext(DeviceActivity.this);
			// Follows the same sequence as the learn button in initUnlearn. Box type 1 uses mode
			// family 1 with learn433; every other type uses family 2 with learn868.
			if (MyApplication.mCtrlBox.getType() == 1) {
				int cmd = Common.getLearnMode(1, terminal.getClassId());
				terminal.learn433(cmd);
			} else {
				int cmd = Common.getLearnMode(2, terminal.getClassId());
				terminal.learn868(cmd);
			}
			break;
		}
	}

	private void initUnlearn() {
		btn_learn = (ImageView) findViewById(R.id.btn_learn);
		btn_learn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				terminal.setContext(DeviceActivity.this);
				// The control box type picks both the learn mode family passed to
				// Common.getLearnMode and which learn method the terminal runs.
				if (MyApplication.mCtrlBox.getType() == 1) {
					int cmd = Common.getLearnMode(1, terminal.getClassId());
					terminal.learn433(cmd);
				} else {
					int cmd = Common.getLearnMode(2, terminal.getClassId());
					terminal.learn868(cmd);
				}
			}
		});
	}

	// / ----------------------初始化设备操作界面 -----------------------

	/**
	 * 868开关
	 */
	private void initSwitch() {
		// Only the owner gets the timer entry; the countdown and control log entries are shown to
		// everyone.
		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			menuItems.add(20, getString(R.string.mi_timer));
		}
		//倒计时
		menuItems.add(25, getString(R.string.countdown));
		menuItems.add(30, getString(R.string.mi_controlLog));

		btn_switch = (ImageView) findViewById(R.id.btn_switch);
		// Only status 1 shows the on image; any other status shows off.
		if (terminal.getStatus() == 1) {
			btn_switch.setImageResource(R.drawable.switch_on);
		} else {
			btn_switch.setImageResource(R.drawable.switch_off);
		}

		btn_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_switchClicked();
			}
		});
	}

	/**
	 * 433开关
	 */
	private void initSwitch433() {
		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			menuItems.add(20, getString(R.string.mi_timer));
		}
		// 倒计时
		menuItems.add(25, getString(R.string.countdown));
		menuItems.add(30, getString(R.string.mi_controlLog));

		// This layout has no toggle, so btn_switch stays null. The on and off buttons always send
		// the fixed commands 1 and 2, whatever the current status.
		btn_on = (ImageView) findViewById(R.id.btn_on);
		btn_on.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送开启指令
				sendCmd(1);
			}
		});

		btn_off = (ImageView) findViewById(R.id.btn_off);
		btn_off.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送关闭指令
				sendCmd(2);
			}
		});

	}

	/**
	 * 868 调光器
	 */
	private void initDimmer() {
		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			menuItems.add(20, getString(R.string.mi_timer));
		}
		// 倒计时
		menuItems.add(25, getString(R.string.countdown));
		menuItems.add(30, getString(R.string.mi_controlLog));

		btn_switch = (ImageView) findViewById(R.id.btn_switch);
		if (terminal.getStatus() == 1) {
			btn_switch.setImageResource(R.drawable.switch_on);
		} else {
			btn_switch.setImageResource(R.drawable.switch_off);
		}
		btn_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_switchClicked();
			}
		});

		// Only onStopTrackingTouch sends a command, so one drag produces one request rather than
		// one per progress step.
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBarChanged();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});

		// A device that is not on shows 0; for example, status 2 with a stored percent of 60 puts
		// the bar at 0.
		if (terminal.getStatus() == 1)
			seekBar.setProgress(terminal.getPercent());
		else
			seekBar.setProgress(0);
	}

	/**
	 * 433 调光器
	 */
	private void initDimmer433() {
		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			menuItems.add(20, getString(R.string.mi_timer));
		}
		// 倒计时
		menuItems.add(25, getString(R.string.countdown));
		menuItems.add(30, getString(R.string.mi_controlLog));

		btn_on = (ImageView) findViewById(R.id.btn_on);
		btn_on.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送开启指令
				int p = terminal.getPercent();
				// Resends the last percent, but turns 0 into 100, so the on button never sends the
				// 0 that the off button uses. Stored 40 sends 40; stored 0 sends 100.
				if (p == 0)
					p = 100;
				sendCmd(p);
			}
		});

		btn_off = (ImageView) findViewById(R.id.btn_off);
		btn_off.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送关闭指令
				sendCmd(0);
			}
		});

		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBarChanged();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});

		if (terminal.getStatus() == 1)
			seekBar.setProgress(terminal.getPercent());
		else
			seekBar.setProgress(0);
	}

	/**
	 * 电机
	 */
	private void initMotor() {
		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			menuItems.add(20, getString(R.string.mi_timer));
		}
		// 倒计时
		menuItems.add(25, getString(R.string.countdown));
		menuItems.add(30, getString(R.string.mi_controlLog));

		// Up, down and stop send the fixed commands 1, 2 and 3. For this class, updateTerminal
		// records command 3 as status 1.
		btn_up = (ImageView) findViewById(R.id.btn_up);
		btn_up.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送上升开启指令
				sendCmd(1);
			}
		});

		btn_down = (ImageView) findViewById(R.id.btn_down);
		btn_down.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送下降指令
				sendCmd(2);
			}
		});

		btn_stop = (ImageView) findViewById(R.id.btn_stop);
		btn_stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送停止指令
				sendCmd(3);
			}
		});

	}

	private void initTemperature() {
		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshData();
			}
		});

		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			menuItems.add(40, getString(R.string.rule));
		}
		menuItems.add(50, getString(R.string.mi_tempChart));

		lbTime = (TextView) findViewById(R.id.lb_time);
		lbWd = (TextView) findViewById(R.id.lb_wd);
		lbSd = (TextView) findViewById(R.id.lb_sd);

		// The parameter is split on spaces: the first token is temperature, the second humidity,
		// and the remainder the update time. For example, "23.5 60 10:30" shows 23.5, 60 and
		// "10:30".
		String temp = terminal.getParameter();
		if (temp.length() > 0) {
			// 温度 and 湿度
			String t = temp.substring(0, temp.indexOf(" "));
			lbWd.setText(t.trim());
			// The string is cut by the untrimmed token length and then trimmed, so the next
			// indexOf starts at the humidity token.
			temp = temp.substring(t.length()).trim();
			String h = temp.substring(0, temp.indexOf(" "));
			lbSd.setText(h.trim());

			// time
			temp = temp.substring(h.length()).trim();
			lbTime.setText(getString(R.string.updatedat) + " " + temp.trim());
		} else {
			lbWd.setText("");
			lbSd.setText("");
			lbTime.setText(getString(R.string.notempdata));
		}
	}

	private void initSensor() {
		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshData();
			}
		});

		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			menuItems.add(60, getString(R.string.rule));
		}
		menuItems.add(70, getString(R.string.mi_alarmLog));

		lbTime = (TextView) findViewById(R.id.lb_time);

		// Here the parameter holds the last alarm text; an empty string shows the no-alarm message
		// instead.
		if (terminal.getParameter().length() > 0) {
			lbTime.setText(getString(R.string.lastalarm) + " " + terminal.getParameter());
		} else {
			lbTime.setText(getString(R.string.noalarm));
		}
	}

	private void initAlarm() {
		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshData();
			}
		});

		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			menuItems.add(20, getString(R.string.mi_timer));
		}
		// 倒计时
		menuItems.add(25, getString(R.string.countdown));

		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			menuItems.add(60, getString(R.string.rule));
			menuItems.add(74, getString(R.string.mi_alarm_learn_remotecontrol));
			menuItems.add(75, getString(R.string.mi_alarm_learn_sensor));
		}
		menuItems.add(70, getString(R.string.mi_alarmLog));

		btn_switch = (ImageView) findViewById(R.id.btn_switch);
		// The alarm toggle treats only status 2 as off, so statuses 1 and 3 both show the on
		// image.
		if (terminal.getStatus() != 2) {
			btn_switch.setImageResource(R.drawable.switch_on);
		} else {
			btn_switch.setImageResource(R.drawable.switch_off);
		}
		btn_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_switchClicked();
			}
		});

		// Alarm-on sends 3 and alarm-off sends 4. For class 6, updateTerminal stores commands 1 to
		// 3 as the status, and command 4 turns status 3 back into 1.
		btn_alarm = (ImageView) findViewById(R.id.btn_alarm);
		btn_alarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 发送开启报警指令
				sendCmd(3);
			}
		});

		btn_close = (ImageView) findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 发送关闭报警指令
				sendCmd(4);
			}
		});

		lbTime = (TextView) findViewById(R.id.lb_time);

		if (terminal.getParameter().length() > 0) {
			lbTime.setText(getString(R.string.lastalarm) + " " + terminal.getParameter());
		} else {
			lbTime.setText(getString(R.string.noalarm));
		}
		
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		// Unlike the dimmer, the alarm slider always shows the stored percent, whatever the
		// status; updateTerminal and the failure path in onTaskExcuted follow the same rule.
		seekBar.setProgress(terminal.getPercent());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBarChanged();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});
	}

	private void initPower() {
		btn_refresh = (ImageButton) findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				refreshData();
			}
		});

		lb_total = (TextView) findViewById(R.id.lb_total);
		lb_power = (TextView) findViewById(R.id.lb_power);
		lb_line = (TextView) findViewById(R.id.lb_line);
		lb_voltage = (TextView) findViewById(R.id.lb_voltage);

		// These zero placeholders stay until the getPowerData call at the end of this method
		// returns.
		lb_total.setText(":0");
		lb_power.setText(getString(R.string.activePower) + "0W");
		lb_voltage.setText(getString(R.string.voltage) + "0V");
		lb_line.setText(getString(R.string.rmsline) + "0mA");

		btn_clear = (ImageButton) findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearTotalEnergy();
			}
		});

		if (MyApplication.getMember().getId() == MyApplication.mCtrlBox
				.getOwner()) {
			menuItems.add(20, getString(R.string.mi_timer));
		}

		// 倒计时
		menuItems.add(25, getString(R.string.countdown));
		menuItems.add(30, getString(R.string.mi_controlLog));
		// Id 80 opens the power chart in menuItemClicked.
		menuItems.add(80, getString(R.string.mi_getData));

		btn_switch = (ImageView) findViewById(R.id.btn_switch);
		if (terminal.getStatus() == 1) {
			btn_switch.setImageResource(R.drawable.switch_on);
		} else {
			btn_switch.setImageResource(R.drawable.switch_off);
		}
		btn_switch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_switchClicked();
			}
		});

		// Loads readings right away with a loading dialog. When power reads zero, renderPowerData
		// follows up with a switch-state query.
		getPowerData(true);
	}

	// /////////////////////////发送命令控制///////////////////////////////
	private void btn_switchClicked() {
		// 1、首先获取当前的状态
		int cmd;
		// On to off sends 0 for class 2 and 2 for other classes. Off to on sends the stored
		// percent for class 2 and 1 for other classes; for example, a dimmer at status 2 with
		// percent 70 sends 70.
		int st = terminal.getStatus();

		if (st == 1) {
			if (terminal.getClassId() == 2) {
				cmd = 0;
			} else {
				cmd = 2;
			}
		} else {
			if (terminal.getClassId() == 2) {
				cmd = terminal.getPercent();
			} else {
				cmd = 1;
			}
		}
		sendCmd(cmd);
	}

	private void seekBarChanged() {
		// 0.先获取当前的开关状态
		try {
			// Any exception here is swallowed and no command is sent.
			int st = terminal.getStatus();
			// 868 控制盒且状态为 0 时不处理
			if (MyApplication.mCtrlBox.getType() == 2 && st == 0) {
				return;
			}

			// 1.获取选中的百分比
			int percent = seekBar.getProgress();
			
			// A release at the stored percent sends nothing, which avoids a request that would
			// change nothing.
			if (percent == terminal.getPercent())
				return;
			
			// Shifting by 50 puts alarm percents at 50 to 150, above the alarm commands 1 to 4, so
			// updateTerminal can tell them apart and subtract 50 again. A progress of 30 is sent
			// as 80 and stored back as percent 30.
			if (terminal.getClassId() == 6) {
				percent += 50;
			} 

			// 2.发送控制
			sendCmd(percent, 1);
		} catch (Exception ex) {

		}
	}

	/**
	 * 控制网关设备
	 * 
	 * @param cmd
	 *            命令值
	 */
	private void sendCmd(int cmd) {
		// Type 0 marks a button command, so a failed reply never resets the slider.
		sendCmd(cmd, 0);
	}

	/**
	 * 发送控制命令
	 * 
	 * @param cmd
	 *            控制数值
	 * @param type
	 *            0-按钮 1-滑块
	 */
	private void sendCmd(int cmd, int type) {
		// Stored before the request so that updateTerminal can read the command when the success
		// reply arrives.
		terminal.setCommand(cmd);

		JSONObject params = new JSONObject();
		try {
			params.put("id", terminal.getId());
			params.put("cmd", cmd);
		} catch (Exception ex) {

		}
		HttpMethod method = new HttpMethod(24002,
				params);

		// The type argument is handed back to onTaskExcuted as its param; the Integer 1 test there
		// is how slider requests are recognized.
		new HttpTask(this, this, 24002,
				getString(R.string.msg_waitting), type).execute(method);
	}

	/**
	 * Called only after a successful 24002 reply. It turns the stored command into status and
	 * percent by class, then syncs the icon, slider and toast. The parameter has the same name as
	 * the field; the later checks use this.terminal explicitly.
	 */
	private void updateTerminal(Terminal terminal) {
		// Command 0 means off (status 2). Any other value means on at that percent; for example,
		// command 45 gives status 1 and percent 45.
		if (terminal.getClassId() == 2) {
			if (terminal.getCommand() == 0) {
				terminal.setStatus(2);
			} else {
				terminal.setStatus(1);
				terminal.setPercent(terminal.getCommand());
			}
		} else if (terminal.getClassId() == 6) {
			// Below 50 is an alarm command: 1 to 3 become the status, and 4 clears status 3 to 1.
			// At 50 and above it is a slider value, stored minus 50.
			if (terminal.getCommand() < 50) {
				if (terminal.getCommand() < 4) {
					terminal.setStatus(terminal.getCommand());
				} else if (terminal.getStatus() == 3) {
					terminal.setStatus(1);
				}
			} else {
				terminal.setPercent(terminal.getCommand() - 50);
			}
		} else {
			// For other classes, command 3 is recorded as status 1; commands 1 and 2 become the
			// status directly.
			if (terminal.getCommand() == 3) {
				terminal.setStatus(1);
			} else {
				terminal.setStatus(terminal.getCommand());
			}
		}

		if (btn_switch != null) {
			if (terminal.getStatus() == 1) {
				btn_switch.setImageResource(R.drawable.switch_on);
				if (this.terminal.getClassId() == 7) {
					try {
						// Pauses the calling thread for 500 ms, then asks for fresh readings
						// without a dialog.
						Thread.sleep(500);
						getPowerData(false);
					} catch (Exception ex) {

					}

				}
			} else {
				btn_switch.setImageResource(R.drawable.switch_off);
				if (this.terminal.getClassId() == 7) {
					// Switching off zeroes power and current, but leaves the total and voltage
					// labels as they were.
					lb_power.setText(getString(R.string.activePower) + "0W");
					lb_line.setText(getString(R.string.rmsline) + "0mA");
				}
			}
		}

		if (seekBar != null) {
			// This is the same slider rule as in the init methods and the failure path: class 6
			// always shows its percent, while other classes show it only when status is 1.
			if (this.terminal.getStatus() == 1 || this.terminal.getClassId() == 6)
				seekBar.setProgress(this.terminal.getPercent());
			else
				seekBar.setProgress(0);
		}

		// The success toast appears only for box type 1 or class 6; other successes show only
		// through the icon.
		if (MyApplication.mCtrlBox.getType() == 1 || this.terminal.getClassId() == 6) {
			Toast.makeText(DeviceActivity.this,
					getString(R.string.msg_operateSuccess),
					Toast.LENGTH_LONG).show();
		}
	}

	// ----------------------编辑设备-----------------------------
	private void renameDevice() {
		// Both editors use request code 25002. onActivityResult reacts only to result code 2 and
		// ignores the request code.
		if (terminal.getSortId() == 1)
			editFixDevice();
		else
			editDevice();
	}

	private void editDevice() {
		Intent intent = new Intent();
		intent.putExtra("id", terminal.getId());
		intent.setClass(this, DeviceEditorActivity.class);
		startActivityForResult(intent, 25002);
	}

	private void editFixDevice() {
		Intent intent = new Intent();
		intent.putExtra("id", terminal.getId());
		intent.setClass(this, FixDeviceEditorActivity.class);
		startActivityForResult(intent, 25002);
	}

	// -----------------删除设备--------------------------------------
	private void deleteDevice() {
		AlertDialog.Builder builder = new AlertDialog.Builder(DeviceActivity.this);
		builder.setTitle(R.string.app_name);
		// The {0} placeholder in the confirmation text is replaced by the lowercased device word.
		builder.setMessage(getString(R.string.msg_deleteConfirm).replace(
				"{0}", getString(R.string.device).toLowerCase()));
		builder.setPositiveButton(getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						HttpMethod method = new HttpMethod(
								23003,
								terminal.getId());

						// On a reply with Data 1, onTaskExcuted sets result code 23003 and closes
						// this screen.
						new HttpTask(DeviceActivity.this, DeviceActivity.this,
								23003,
								getString(R.string.msg_waitting), terminal)
								.execute(method);
					}
				});
		builder.setNegativeButton(getString(R.string.btn_no), null);
		builder.show();
	}

	// /////////////////////计时器///////////////////////////////////
	private void openTimer() {
		// Reads the global MyApplication.mTerminal rather than the field, and returns silently
		// when it is null.
		if (MyApplication.mTerminal == null)
			return;

		Intent intent = new Intent();
		intent.putExtra("objId", MyApplication.mTerminal.getId());
		// Passes the same objId, objType and deviceClassId extras as openLogs and openCountdown,
		// plus a title with the device name substituted for {0}.
		intent.putExtra("objType", 1); // / 设备
		intent.putExtra("deviceClassId", MyApplication.mTerminal.getClassId()); // deviceClassId
		intent.putExtra(
				"title",
				getString(R.string.timerTitle).replace("{0}",
						MyApplication.mTerminal.getName()));
		intent.setClass(this, TimerActivity.class);
		startActivity(intent);
	}

	// /////////////////////温度曲线////////////////////////////////
	private void openTemperatureChart() {
		if (MyApplication.mTerminal == null)
			return;

		Intent intent = new Intent();
		intent.putExtra("id", MyApplication.mTerminal.getId());
		intent.putExtra("name", MyApplication.mTerminal.getName());
		intent.setClass(this, TemperatureChartActivity.class);
		startActivity(intent);
	}

	// / -------------------传感器 规则----------------------------
	private void openSensorSettings() {
		if (MyApplication.mTerminal == null)
			return;

		Intent intent = new Intent();
		intent.putExtra("id", MyApplication.mTerminal.getId());
		intent.setClass(this, SensorSettingActivity.class);
		startActivity(intent);
	}

	// /////////////////////////////日志//////////////////////////////
	private void openLogs() {
		if (MyApplication.mTerminal == null)
			return;

		Intent intent = new Intent();
		intent.putExtra("objId", MyApplication.mTerminal.getId());
		intent.putExtra("objType", 1); // / 设备
		intent.putExtra("deviceClassId", MyApplication.mTerminal.getClassId()); // deviceClassId
		intent.putExtra(
				"title",
				getString(R.string.logTitle).replace("{0}",
						MyApplication.mTerminal.getName()));
		intent.setClass(this, LogsActivity.class);
		startActivity(intent);
	}

	// ---------────传感器---------报警日志------------
	private void openSensorLogs() {
		if (MyApplication.mTerminal == null)
			return;

		Intent intent = new Intent();
		intent.putExtra("objId", MyApplication.mTerminal.getId());
		intent.putExtra(
				"title",
				getString(R.string.logTitle).replace("{0}",
						MyApplication.mTerminal.getName()));
		intent.setClass(this, SensorLogActivity.class);
		startActivity(intent);
	}

	// ----------电量--------功率曲线-----------------
	private void openPowerChart() {
		Intent intent = new Intent();

		// Type 1 is sent along with the id and name; unlike the other openers, this one has no
		// null guard on the global terminal.
		intent.putExtra("type", 1);
		intent.putExtra("id", MyApplication.mTerminal.getId());
		intent.putExtra("name", MyApplication.mTerminal.getName());

		intent.setClass(this, PowerChartActivity.class);
		startActivity(intent);
	}

	// -----------------------倒计时------------------------------
	private void openCountdown() {
		if (MyApplication.mTerminal == null)
			return;
		Intent intent = new Intent();
		intent.putExtra("objId", MyApplication.mTerminal.getId());
		intent.putExtra("objType", 1); // / 设备
		intent.putExtra("deviceClassId", MyApplication.mTerminal.getClassId()); // deviceClassId
		intent.setClass(this, CountDownActivity.class);
		startActivity(intent);
	}

	// ------------ 联动规则 ---------------------------------------
	private void openMonitor() {
		if (MyApplication.mTerminal == null)
			return;

		Intent intent = new Intent();
		intent.putExtra("id", MyApplication.mTerminal.getId());
		intent.setClass(this, MonitorActivity.class);
		startActivity(intent);
	}

	// / ------------------设置任务处理方法-----------------
	private void getPowerData(boolean showDialog) {
		HttpMethod method = new HttpMethod(
				24005, terminal.getId());
		HttpTask task;
		// The dialog flag only picks the message: loading text for explicit loads, and an empty
		// string for the silent reload after switching on. Either way the reply arrives as 24005
		// and goes to renderPowerData.
		if (showDialog) {
			task = new HttpTask(this, this,
					24005,
					getString(R.string.msg_loading), null);
		} else {
			task = new HttpTask(this, this,
					24005, "", null);
		}
		task.execute(method);

	}

	/**
	 * Sent silently when power reads zero. The 24003 reply sets status and icon, and any first
	 * value other than 1 is treated as off.
	 */
	private void getPowerState() {
		HttpMethod method = new HttpMethod(
				24003, terminal.getId());

		HttpTask task = new HttpTask(this, this,
				24003, "", null);
		task.execute(method);
	}

	private void renderPowerData(JSONObject result) {
		try {
			if (result != null) {
				// Expects a Data object in which d1 is power in watts, d2 the total divided by
				// 1000 for display, d3 voltage and d4 current in mA. For example, d2 of 12345
				// shows ":12.345".
				result = result.getJSONObject("Data");

				terminal.setParameter(result.getString("d1"));// 功率
				lb_total.setText(":" + String.valueOf(result.getInt("d2") / 1000.0)); // 累计

				lb_power.setText(String.format("%s%dW",
						getString(R.string.activePower),
						result.getInt("d1")));
				lb_voltage.setText(getString(R.string.voltage) + result.getString("d3") + "V");
				lb_line.setText(getString(R.string.rmsline)
						+ String.valueOf(result.getInt("d4")) + "mA");

				// 如果没有功率，就查询开关状态
				if (result.getInt("d1") == 0) {
					getPowerState();
				} else {
					terminal.setStatus(1);
					btn_switch.setImageResource(R.drawable.switch_on);
				}
			} else {
				lb_total.setText("0");
				lb_power.setText(getString(R.string.activePower) + "0W");
				lb_voltage.setText(getString(R.string.voltage) + "0V");
				lb_line.setText(getString(R.string.rmsline) + "0mA");
			}
		} catch (Exception ex) {
			// Any missing key or type mismatch in the reply resets all four labels to zero.
			lb_total.setText("0");
			lb_power.setText(getString(R.string.activePower) + "0W");
			lb_voltage.setText(getString(R.string.voltage) + "0V");
			lb_line.setText(getString(R.string.rmsline) + "0mA");
		}
	}

	protected void clearTotalEnergy() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				DeviceActivity.this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(getString(R.string.msg_cleartotal));
		builder.setPositiveButton(getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						HttpMethod method = new HttpMethod(
								24007,
								terminal.getId());

						// The control box object is the task param. The 24007 case in
						// onTaskExcuted resets the total label on any non-null reply, without
						// reading Data.
						new HttpTask(DeviceActivity.this, DeviceActivity.this,
								24007,
								getString(R.string.msg_waitting),
								MyApplication.mCtrlBox).execute(method);
					}
				});
		builder.setNegativeButton(getString(R.string.btn_no), null);
		builder.show();
	}

	private void getDeviceData() {
		JSONObject param = new JSONObject();
		try {
			// Sends the id and class id; the 23011 reply is handled by renderDeviceData.
			param.put("id", terminal.getId());
			param.put("type", terminal.getClassId());
		} catch (Exception ex) {

		}
		HttpMethod method = new HttpMethod(
				23011, param);

		new HttpTask(this, this, 23011,
				getString(R.string.msg_loading), null).execute(method);
	}

	private void renderDeviceData(JSONObject result) {
		if (result != null) {
			try {
				// Data is a string and is stored as the terminal parameter, so a later initView
				// shows the same values.
				String data = result.getString("Data");
				terminal.setParameter(data);

				// Class 4 uses the same temperature, humidity and time order as initTemperature,
				// but adds T: and H: prefixes. Other classes show the text as the last alarm.
				// Empty data leaves the labels unchanged.
				if (terminal.getClassId() == 4) {
					if (data.length() > 0) {
						// 温度 and 湿度
						String t = data.substring(0, data.indexOf(" "));
						lbWd.setText("T: " + t.trim());
						data = data.replace(t, "").trim();
						String h = data.substring(0, data.indexOf(" "));
						lbSd.setText("H: " + h.trim());

						// time
						data = data.replace(h, "").trim();
						lbTime.setText(getString(R.string.updatedat) + " "
								+ data.trim());
					}
				} else {
					if (data.length() > 0) {
						lbTime.setText(getString(R.string.lastalarm) + " "
								+ data);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 868学习终端
	 */
	private void learnTerminal868(JSONArray data, Terminal terminal) {
		try {
			// 1.显示学习结果
			int mode = data.getInt(0);
			switch (mode) {
			case -200: // 设备已学习
				Toast.makeText(
						DeviceActivity.this,
						getString(R.string.msg_deviceLearned)
								.replace("{0}", data.getString(2))
								.replace("{1}", data.getString(1)),
						Toast.LENGTH_LONG).show();
				break;
			case -100:
			default:
				Toast.makeText(DeviceActivity.this,
						getString(R.string.msg_operateFailed),
						Toast.LENGTH_LONG).show();
				break;
			case 1: // 学习成功
				// 设置状态
				terminal.setLearned(true);
				terminal.setStatus(1);
				if (terminal.getClassId() == 2)
					terminal.setPercent(100);

				if (!relearn) {
					initView();
				}
				break;
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * 433学习终端
	 */
	private void learnTerminal433(JSONArray data, Terminal terminal) {
		try {
			// Mode 1 only means learning has started and is passed to terminal.learning(); mode 2
			// is success. Any mode other than -200, 1 or 2 shows the failure toast.
			int mode = data.getInt(0);
			switch (mode) {
			case -200: // 设备已学习
				Toast.makeText(
						DeviceActivity.this,
						getString(R.string.msg_deviceLearned)
								.replace("{0}", data.getString(2))
								.replace("{1}", data.getString(1)),
						Toast.LENGTH_LONG).show();
				break;
			case 1: // 进入学习状态
				terminal.learning();
				break;
			case 2: // 学习成功
				terminal.setLearned(true);
				terminal.setStatus(1);
				if (terminal.getClassId() == 2) {
					terminal.setPercent(100);
					// A newly learned 433 dimmer is also driven to 100 through the terminal,
					// matching the stored percent.
					terminal.control(100, false);
				}

				if (!relearn) {
					initView();
				}
				break;
			default:
				Toast.makeText(DeviceActivity.this,
						getString(R.string.msg_operateFailed),
						Toast.LENGTH_LONG).show();
				break;
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onTaskExcuted(int id, Object result, Object param) {
		try {
			// A null result shows the failure toast for every request id; only the slider reset
			// below depends on the id and param.
			if (result == null) {
				Toast.makeText(this, getString(R.string.msg_operateFailed),
						Toast.LENGTH_LONG).show();
				// For 24002 the param is the Integer type given to sendCmd, or the terminal when
				// Terminal.control sent it. When a slider request fails, the slider snaps back to
				// the last confirmed percent, or to 0 when the device is off. Class 6 always shows
				// its percent.
				if (id == 24002 &&
						Integer.valueOf(1).equals(param)) {

					if (terminal.getStatus() == 1 || terminal.getClassId() == 6)
						seekBar.setProgress(terminal.getPercent());
					else
						seekBar.setProgress(0);

				}

				return;
			}

			switch (id) {
			case 24002: // 发送命令
				JSONArray rt = ((JSONObject) result).getJSONArray("Data");
				// Data[0] equal to 1 means the command took effect, so updateTerminal applies the
				// command that sendCmd stored.
				if (rt.getInt(0) == 1) { // 控制成功
					updateTerminal(terminal);
				} else { // 控制失败
					if (id == 24002 && Integer.valueOf(1).equals(param)) {
						if (terminal.getStatus() == 1 || terminal.getClassId() == 6)
							seekBar.setProgress(terminal.getPercent());
						else
							seekBar.setProgress(0);
					}
					Toast.makeText(this, getString(R.string.msg_operateFailed),
							Toast.LENGTH_LONG).show();
				}
				break;
			case 23003: // 删除设备
				if (((JSONObject) result).getInt("Data") == 1) // OK
				{
					// Returns result code 23003 with an empty intent, then closes this screen.
					setResult(23003, new Intent());
					finish();
				} else {
					Toast.makeText(this,
							getString(R.string.msg_operateFailed),
							Toast.LENGTH_LONG).show();
				}
				break;
			case 24003: // 更新电量开关状态
				JSONArray data = ((JSONObject) result).getJSONArray("Data");
				// With first value 1, the second value becomes the status and picks the icon. Any
				// other first value is treated as off, status 2.
				if (data.getInt(0) == 1) {
					terminal.setStatus(data.getInt(1));
					if (data.getInt(1) == 1) {
						btn_switch.setImageResource(R.drawable.switch_on);
					} else {
						btn_switch.setImageResource(R.drawable.switch_off);
					}
				} else {
					terminal.setStatus(2);
					btn_switch.setImageResource(R.drawable.switch_off);
				}
				break;
			case 24005: // 电量数据
				renderPowerData((JSONObject) result);
				break;
			case 23011: // 获取设备数据
				renderDeviceData((JSONObject) result);
				break;
			case 24001: // 868 学习
				// For learn replies the param is cast to the Terminal being learned, not taken
				// from the field.
				learnTerminal868(((JSONObject) result).getJSONArray("Data"),
						(Terminal) param);
				break;
			case 124001: // 433 学习
				learnTerminal433(((JSONObject) result).getJSONArray("Data"),
						(Terminal) param);
				break;
			case 24007: // 清空电量
				lb_total.setText(":0");
				break;
			// Rebuilds the screen only while relearn is false; no Data is read for this id.
			case 224001:
				if (!relearn) {
					initView();
				}

				break;

			default:
				break;
			}
		} catch (Exception ex) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is ignored; result code 2 from either editor refreshes the title from
		// the global terminal's name.
		if (resultCode == 2) {
			lb_title.setText(MyApplication.mTerminal.getName());
		}
	}
}
