/*
 * Walks the user through four panels to connect a control box over Wi-Fi. The panels let the user
 * read the phone's current router name and BSSID, start a WifiAsyncTask with them, and check
 * through CheckWifiTask whether the box reached the server. Depending on the taskId from the
 * launching Intent, the activity then finishes, registers a new box or replaces the current one
 * through an HttpTask. Results arrive through two listener callbacks: onWifiTaskExcuted, which
 * fills m_mac, and onTaskExcuted, which dispatches by type. The tag on btn3 holds the button's
 * current mode, and the box list and current box in MyApplication are read and updated in place.
 */
package com.welvalix.smarthome.core.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvalix.smarthome.core.R;
import com.welvalix.smarthome.core.classes.AppConfig;
import com.welvalix.smarthome.core.classes.Common;
import com.welvalix.smarthome.core.classes.CtrlBox;
import com.welvalix.smarthome.core.classes.HttpMethod;
import com.welvalix.smarthome.core.classes.MyApplication;
import com.welvalix.smarthome.core.tasks.CheckWifiTask;
import com.welvalix.smarthome.core.tasks.HttpTask;
import com.welvalix.smarthome.wifi.IWifiResult;
import com.welvalix.smarthome.wifi.WifiAdapter;
import com.welvalix.smarthome.wifi.WifiAsyncTask;
import com.welvalix.smarthome.wifi.WifiAsyncTaskListener;

import org.json.JSONObject;

/**
 * The activity passes itself as the listener to WifiAsyncTask, CheckWifiTask and HttpTask. The
 * type numbers handled in onTaskExcuted match the ids this class gives those tasks.
 */
public class WifiActivity extends BaseActivity  implements WifiAsyncTaskListener
{
    /**
     * The four panels are shown one at a time as successive steps: location check, router details,
     * connecting, and final confirmation with the box name.
     */
    private ConstraintLayout layout1;
    private ConstraintLayout layout2;
    private ConstraintLayout layout3;
    private ConstraintLayout layout4;

    private Button btn1;
    private Button btn2;
    private Button btn3;
    private Button btn4;
    private TextView lblHint;

    private EditText txt_router;
    private EditText txt_password;
    private EditText txt_mac;
    private EditText txt_name;

    private LocationManager lm;
    /**
     * Kept in a field so the cancel mode of btn3 can stop it, and replaced by a fresh instance on
     * each retry.
     */
    private CheckWifiTask wifiTask;  // 检测Wifi连接状态的任务

    /* 任务编号：表示新增或更换业务*/
    private int taskId = 0;

    /* 被添加或更换的Wifi地址 */
    private String m_mac = "";

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        // 获取任务编号
        Intent intent = getIntent();
        // A missing extra gives 0, which matches no case in btn4Clicked or checkedWifi. A box that
        // reaches the server then leaves status 0, which no display branch handles, so the screen
        // stays as it is.
        taskId = intent.getIntExtra("taskId", 0);

        layout1 = findViewById(R.id.layout1);
        layout2 = findViewById(R.id.layout2);
        layout3 = findViewById(R.id.layout3);
        layout4 = findViewById(R.id.layout4);
        // Only the first step is visible at start; later steps are revealed by the button handlers
        // and callbacks.
        layout1.setVisibility(View.VISIBLE);
        layout2.setVisibility(View.INVISIBLE);
        layout3.setVisibility(View.INVISIBLE);
        layout4.setVisibility(View.INVISIBLE);

        // 底部导航按钮1
        btn1 = findViewById(R.id.btn_1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                // checkLocation returns true only when GPS is on and fine location is already
                // granted. If the permission is requested instead, onRequestPermissionsResult
                // performs the same advance to step 2.
                if (checkLocation())
                {
                    // 获取路由器信息
                    getWifiInfo();

                    // 把第1步隐藏，把第2步显示
                    layout1.setVisibility(View.INVISIBLE);
                    layout2.setVisibility(View.VISIBLE);
                }
            }
        });

        // 底部导航按钮：下一步
        btn2 = findViewById(R.id.btn_2);
        // This button may have been disabled by getWifiInfo when no SSID could be read, so connect
        // never runs without a router name.
        btn2.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // 把第2步隐藏，把第3步显示
                layout1.setVisibility(View.INVISIBLE);
                layout2.setVisibility(View.INVISIBLE);
                // Step 3 is shown before connect starts, so the user sees the connecting panel
                // while the async task runs.
                layout3.setVisibility(View.VISIBLE);

                // 开始连接Wifi路由器
                connect();
            }
        });

        // 底部导航按钮3
        btn3 = findViewById(R.id.btn_3);
        // The tag starts at 1 (cancel). onWifiTaskExcuted and checkedWifi later switch it to 2
        // (done) or 99 (retry), and btn3Clicked reads it back.
        btn3.setTag(1);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                btn3Clicked();
            }
        });

        // 底部导航按钮4
        btn4 = findViewById(R.id.btn_4);
        btn4.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                btn4Clicked();
            }
        });

        txt_router = findViewById(R.id.txt_router);
        txt_password = findViewById(R.id.txt_password);
        txt_mac = findViewById(R.id.txt_mac);
        txt_name = findViewById(R.id.txt_name);
        lblHint = findViewById(R.id.textView33);    // 连接状态提示文字
    }

    // 点击底部导航按钮3
    private void btn3Clicked()
    {
        // setTag(int) stores a boxed Integer, so it is turned into a string and parsed back. A tag
        // value outside 1, 2 and 99 does nothing.
        int tag = Integer.valueOf(btn3.getTag().toString());
        switch (tag)
        {
            case 1:     // 取消
                if (wifiTask != null) wifiTask.cancel(true);
                finish();
                break;
            case 2:     // 完成
                finish();
                break;
            case 99:    // 重试
                // A new CheckWifiTask is built because an AsyncTask instance can execute only
                // once. It reuses the m_mac from the last Wi-Fi callback.
                wifiTask = new CheckWifiTask(this, this);
                wifiTask.execute(m_mac);
                btn3.setTag(1);
                btn3.setText(R.string.btn_cancel);
                lblHint.setText(R.string.connecttoserver);
                break;
        }
    }

    // 点击底部导航按钮4
    private void btn4Clicked()
    {
        // Only the two task ids routed here lead to a server request. Any other taskId makes btn4
        // do nothing.
        switch (taskId)
        {
            case 21102: addWifi(); break;
            case 21106: replaceWifi(); break;
            default: break;
        }
    }

    // 获取Wifi路由器信息
    private void getWifiInfo()
    {
        WifiAdapter wifiAdapter = new WifiAdapter(this);
        String wifiName = wifiAdapter.getWifiConnectedSsid();
        // A null SSID means the phone has no readable Wi-Fi connection. The field then shows a
        // message instead and the next-step button is disabled.
        if (wifiName != null)
        {
            txt_router.setText(wifiName);

            SharedPreferences sharedPreferences = this.getSharedPreferences("smarthome_wifi", MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                // Saved passwords are keyed by SSID in the same preferences file that connect
                // writes. An unknown router yields an empty password field.
                String pwd = sharedPreferences.getString(wifiName, "");
                txt_password.setText(pwd);
            }
        } else
        {
            txt_router.setText(getString(R.string.msg_nowifi));
            btn2.setEnabled(false);
        }
    }

    // 连接Wifi路由器
    private void connect()
    {
        WifiAdapter wifiAdapter = new WifiAdapter(this);

        String name = txt_router.getText().toString();
        String pwd = txt_password.getText().toString();
        // The router MAC comes from the live connection, not from any text field, so only the name
        // and password can be edited by the user.
        String mac = wifiAdapter.getWifiConnectedBssid(); // 获取当前Wifi路由器的Mac地址

        // 启动异步线程：连接指定名称、指定Mac地址、密码的Wifi路由器。
        new WifiAsyncTask(this, this).execute(name, mac, pwd, "NO", "1");

        // 将Wifi的密码保存到 SharedPreferences
        SharedPreferences settings = this.getSharedPreferences("smarthome_wifi", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(name, pwd);
            // commit writes synchronously, before the connection outcome is known, so whatever
            // password was typed is what getWifiInfo restores next time for this SSID.
            editor.commit();
        }
    }

    //region Wifi连接状态改变的通知
    /**
     * 连接Wifi路由器成功回调函数。
     * 获取被连接的Wifi路由器的信息，并待进一步处理。
     */
    @Override
    public void onWifiTaskExcuted(Object param)
    {
        try
        {
            // 连接状态回调
            IWifiResult result = (IWifiResult) param;

            // 连接的路由器Mac地址
            m_mac = Common.formatMac(result.getBssid());

            // 界面显示
            ((TextView) findViewById(R.id.textView32)).setText(m_mac);
            txt_mac.setText(m_mac);

            // 箱子是否存在
            CtrlBox box = MyApplication.mCtrlBoxList.getCtrlBox(m_mac);
            // An unknown box goes on to the server check. A box already in the list skips it, and
            // btn3 switches straight to done mode.
            if (box == null)
            {
                txt_name.setText(AppConfig.getBoxDefaultName(m_mac));
                lblHint.setText(R.string.connecttoserver);
                lblHint.setVisibility(View.VISIBLE);

                // 查看是否有连接到服务器
                wifiTask = new CheckWifiTask(this, this);
                // The boolean outcome of this check is handled by checkedWifi through the 21010
                // case of onTaskExcuted.
                wifiTask.execute(m_mac);
            } else
            {
                txt_name.setText(box.getName());
                lblHint.setText(R.string.msg_boxexists);
                lblHint.setVisibility(View.VISIBLE);

                btn3.setTag(2);
                btn3.setText(R.string.btn_done);
            }
        } catch (Exception e)
        {
            // Any exception above, such as a param that is not an IWifiResult, ends the callback
            // here and skips the remaining screen updates.
            e.getMessage();
        }
    }

    /**
     * 连接服务器且连接Wifi路由器成功回调函数。
     */
    @Override
    public void onTaskExcuted(int type, Object result, Object obj)
    {
        // The casts expect a Boolean for 21010 and a JSONObject for the other two types. Unknown
        // types are ignored.
        switch (type)
        {
            case 21010: checkedWifi((Boolean) result); break;
            case 21102: addedWifi((JSONObject) result); break;
            case 21106: replacedWifi((JSONObject) result); break;
        }
    }

    // 检测wifi是否连接到服务器的回调函数
    private void checkedWifi(boolean result)
    {
        // status stays 1 only when the box is not on the server. For example, result true with
        // taskId 21102 gives status 3, which shows step 4 with an OK button. Result false gives 1,
        // which turns btn3 into retry with tag 99.
        int status = 1;

        // 箱子已经连接到了服务器
        if (result)
        {
            status = 0;
            switch (taskId)
            {
                case 21000: status = 2; break;
                case 21102: status = 3; break;
                case 21106: status = 4; break;
            }
        }

        // 针对不同操作，进行下一步处理
        switch (status)
        {
            case 2:     // 连接箱子完成
                // With tag 2, the next press of btn3 simply finishes the activity.
                btn3.setTag(2);
                lblHint.setText(getString(R.string.msg_wificonnectted));
                btn3.setText(R.string.btn_done);
                break;
            case 3:
                btn4.setText(getString(R.string.btn_ok));
                // Steps 3 and 4 are swapped here, and btn4 then calls addWifi or replaceWifi
                // according to taskId.
                layout3.setVisibility(View.INVISIBLE);
                layout4.setVisibility(View.VISIBLE);
                break;
            case 4:
                btn4.setText(getString(R.string.mi_replace));
                layout3.setVisibility(View.INVISIBLE);
                layout4.setVisibility(View.VISIBLE);
                break;
            case 1:     // 连接失败
                btn3.setTag(99);
                lblHint.setText(R.string.msg_wififailed);
                btn3.setText(R.string.btn_retry);
                break;
        }
    }

    // 检测添加箱子结果
    private void addedWifi(JSONObject json)
    {
        try
        {
            if (json == null)
            {
                Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
                return;
            }
            // The response is expected as an object holding a "Data" object with an int "Status".
            // A missing key throws, which the outer catch absorbs without showing a toast.
            json = json.getJSONObject("Data");
            int status = json.getInt("Status");
            switch (status)
            {
                case 0:
                    // On success the same Data object builds the new CtrlBox. Its status is set to
                    // 1 before it joins the shared list.
                    CtrlBox box = new CtrlBox(json);
                    box.setStatus(1);
                    MyApplication.mCtrlBoxList.add(box);
                    // The result code passed to setResult repeats the task id, so the launching
                    // screen can tell which operation finished.
                    setResult(21102, null);
                    finish();
                    break;
                case 1:
                    Toast.makeText(this, getString(R.string.msg_boxregisted), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(this, getString(R.string.msg_compatible), Toast.LENGTH_LONG).show();
                    break;
                case -1:
                    Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (Exception e)
        {
        }
    }

    // 添加箱子的按钮，按钮4
    private void addWifi()
    {
        // 判断箱子存在否
        CtrlBox box = MyApplication.mCtrlBoxList.getCtrlBox(m_mac);
        // A MAC already in the local list is not sent to the server again; the activity just
        // closes with a notice.
        if (box != null)
        {
            Toast.makeText(this, getString(R.string.msg_boxregisted), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // HttpMethod对象
        HttpMethod method = new HttpMethod(21102);

        // 注册箱子到服务端所需要的参数
        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("mac", m_mac);
            // The name is trimmed, so leading or trailing spaces typed by the user are not
            // registered.
            jsonObject.put("name", txt_name.getText().toString().trim());
            method.setMethodParam(jsonObject);
        } catch (Exception e)
        {
        }

        // Task任务，向外网服务器注册该箱子
        final HttpTask task = new HttpTask(this, this,
                21102, getString(R.string.msg_submitting));
        // The HttpTask is given the same id as the HttpMethod, which onTaskExcuted routes to
        // addedWifi.
        task.execute(method);
    }

    // 检测更改箱子结果
    private void replacedWifi(JSONObject json)
    {
        try
        {
            if (json == null)
            {
                Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
                return;
            }
            json = json.getJSONObject("Data");
            int status = json.getInt("Status");
            switch (status)
            {
                case 0:
                    CtrlBox box = new CtrlBox(json);
                    // The fields are copied onto the existing shared mCtrlBox object rather than
                    // replacing it, so any code holding that same object sees the new id, MAC and
                    // state.
                    MyApplication.mCtrlBox.setId(box.getId());
                    MyApplication.mCtrlBox.setMac(box.getMac());
                    MyApplication.mCtrlBox.setName(box.getName());
                    MyApplication.mCtrlBox.setOnline(box.isOnline());
                    MyApplication.mCtrlBox.setIsPowerOn(box.isPowerOn());
                    MyApplication.mCtrlBox.setWifiSignal(box.getWifiSignal());
                    setResult(21106, null);
                    finish();
                    break;
                case 1:
                    Toast.makeText(this, getString(R.string.msg_boxregisted), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(this, getString(R.string.msg_compatible), Toast.LENGTH_LONG).show();
                    break;
                case -1:
                    Toast.makeText(this, getString(R.string.msg_operateFailed), Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (Exception e)
        {
        }
    }

    // 更换箱子的按钮
    private void replaceWifi()
    {
        // 判断箱子存在否
        CtrlBox box = MyApplication.mCtrlBoxList.getCtrlBox(m_mac);
        // As in addWifi, a new MAC that is already registered locally ends the flow instead of
        // replacing with a known box.
        if (box != null)
        {
            Toast.makeText(this, getString(R.string.msg_boxregisted), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // 验证新旧箱子是不是同一个产品型号
        int type = Common.getBoxType(m_mac);
        // The box type is derived from the MAC. A mismatch with the current box stops here without
        // finishing, so the user stays on step 4.
        if (MyApplication.mCtrlBox.getType() != type)
        {
            Toast.makeText(this, getString(R.string.msg_boxtype), Toast.LENGTH_LONG).show();
            return;
        }

        // HttpMethod对象
        HttpMethod method = new HttpMethod(21106);

        // 注册箱子到服务端所需要的参数
        try
        {
            JSONObject jsonObject = new JSONObject();
            // The request carries the old box's id and MAC together with the new MAC. The current
            // name is kept for the new box, so the text field is not read here.
            jsonObject.put("oldId", MyApplication.mCtrlBox.getId());                    // 被替换的旧箱子的Id
            jsonObject.put("oldMac", MyApplication.mCtrlBox.getMac());                  // 被替换的旧箱子的Mac地址
            jsonObject.put("mac", m_mac);                                               // 现在新箱子的Mac地址
            jsonObject.put("name", MyApplication.mCtrlBox.getName());                   // 现在新箱子的Name地址
            jsonObject.put("pri", 0);
            method.setMethodParam(jsonObject);
        } catch (Exception e)
        {
        }

        // Task任务，向外网服务器注册该箱子
        final HttpTask task = new HttpTask(this, this,
                21106, getString(R.string.msg_waitting));
        // The id 21106 routes the server reply to replacedWifi.
        task.execute(method);
    }

    // 检测手机位置信息是否开启
    private boolean checkLocation()
    {
        boolean result = false;

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both location services and the fine-location permission are checked, since the SSID and
        // BSSID reads in getWifiInfo follow only after this returns true.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            if (locationPermission != PackageManager.PERMISSION_GRANTED)
            {
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                // Request code 123 is what onRequestPermissionsResult matches. Until the user
                // answers, this method returns false and the step does not advance.
                requestPermissions(permissions, 123);
            }
            else
            {
                return true;
            }
        }
        else
        {
            // With GPS off, the user is offered the system location settings and must press btn1
            // again afterwards.
            openLocation();
        }

        return result;
    }

    private void openLocation()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getString(R.string.msg_location));
        dialog.setPositiveButton(getString(R.string.btn_yes), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 1);
            }
        });
        dialog.setNegativeButton(getString(R.string.btn_no), null);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case 123:
                // grantResults can be empty if the request was interrupted, so its length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    getWifiInfo();

                    // 把第1步隐藏，把第2步显示
                    layout1.setVisibility(View.INVISIBLE);
                    layout2.setVisibility(View.VISIBLE);
                }
                break;
            default:
                // Other request codes are passed to the base class unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
