/*
 * Settings screen with an entry to AboutActivity and two switches persisted through SecureStore.
 * The updates switch is stored inverted: checked saves false through setUpdateSwitchShown, and a
 * stored true restores the switch unchecked. The notification switch is stored as-is, and turning
 * it off also cancels the notification with id -1.
 */
package com.veltazo.secure.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.veltazo.secure.R;
import com.veltazo.secure.app.base.BaseActivity;
import com.veltazo.secure.helper.SecureStore;

public class SettingActivity extends BaseActivity {
    private Switch updatesSwitch;
    private Switch notificationSwitch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar();

        View about = findViewById(R.id.setting_about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, AboutActivity.class));
            }
        });

        updatesSwitch = (Switch) findViewById(R.id.setting_updates_switch);
        notificationSwitch = (Switch) findViewById(R.id.setting_notification_switch);

        updatesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SecureStore.setUpdateSwitchShown(context, !b);
            }
        });

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SecureStore.setNetSpeedNotificationShown(context, b);

                if (!b) {
                    NotificationManagerCompat.from(context).cancel(-1);
                }
            }
        });

        // The listeners are already attached, so an initial setChecked that changes a switch from
        // its layout state fires them and writes the same value back. For the notification switch,
        // that can also cancel the notification.
        if(SecureStore.isUpdateSwitchShown(context)) {
            updatesSwitch.setChecked(false);
        }else {
            updatesSwitch.setChecked(true);
        }

        if(SecureStore.isNetSpeedNotificationShown(context)){
            notificationSwitch.setChecked(true);
        }else{
            notificationSwitch.setChecked(false);
        }
    }
}
