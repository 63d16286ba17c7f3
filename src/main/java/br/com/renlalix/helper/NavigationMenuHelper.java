/*
 * Wires MainActivity's side drawer. create must run first, because it stores the drawer and
 * activity that every other method uses. create binds the menu list and the three alarm-mode
 * buttons, marks the stored mode as selected and attaches the drawer toggle. Menu taps go through
 * onItemClick to action, which closes the drawer and opens a screen or runs an action. Alarm taps
 * go through onClick to changeRingerMode, and cancelling one tutorial dialog opens the next one in
 * onCancel.
 */
package br.com.renlalix.helper;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.renlalix.R;
import br.com.renlalix.activity.AboutActivity;
import br.com.renlalix.activity.BaseActivity;
import br.com.renlalix.activity.MainActivity;
import br.com.renlalix.activity.PatientsManagerActivity;
import br.com.renlalix.activity.PrescriptionListActivity;
import br.com.renlalix.activity.SettingsActivity;
import br.com.renlalix.adapter.SideMenuAdapter;
import br.com.renlalix.alarm.AlarmHelper;
import br.com.renlalix.util.AnalyticsEvents;
import br.com.renlalix.util.SideMenuItem;
import br.com.renlalix.util.Tutorial;

import com.uservoice.uservoicesdk.UserVoice;

public class NavigationMenuHelper implements DialogInterface.OnCancelListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private MainActivity mainActivity;
    private DrawerLayout drawerLayout;

    private SideMenuAdapter sideMenuAdapter;

    /**
     * At any moment, the button for the stored ringer mode is shown selected and disabled, and the
     * other two look unselected.
     */
    private TextView alarmSilentButton;
    private TextView alarmVibrateButton;
    private TextView alarmNormalButton;

    public void create(final Toolbar toolbar, FrameLayout navigationView, DrawerLayout drawerLayout, MainActivity activity) {
        this.drawerLayout = drawerLayout;
        this.mainActivity = activity;

        this.sideMenuAdapter = new SideMenuAdapter();
        ListView list = (ListView) navigationView.findViewById(R.id.side_menu_list);
        list.setAdapter(this.sideMenuAdapter);
        list.setOnItemClickListener(this);

        this.alarmSilentButton = (TextView) navigationView.findViewById(R.id.alarm_options_silent);
        this.alarmSilentButton.setOnClickListener(this);

        this.alarmVibrateButton = (TextView) navigationView.findViewById(R.id.alarm_options_vibrate);
        this.alarmVibrateButton.setOnClickListener(this);

        this.alarmNormalButton = (TextView) navigationView.findViewById(R.id.alarm_options_normal);
        this.alarmNormalButton.setOnClickListener(this);

        // Here the old and new modes are the same, so one button first gets the unselected style
        // and then the selected one. The stored mode is written back unchanged.
        changeRingerMode(AlarmHelper.getMyRingerMode(activity));

        // The same string resource is passed for both the open and the close drawer descriptions,
        // and the overrides only delegate to super.
        final ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, R.string.options_alarm_normal, R.string.options_alarm_normal) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // Makes the toolbar's drawer indicator match whether the drawer is open or closed right
        // now.
        actionBarDrawerToggle.syncState();
    }

    private void action(SideMenuItem item, BaseActivity activity) {

        // Closes the drawer before launching anything, so it is not left open on return.
        this.drawerLayout.closeDrawers();

        switch (item) {
            case Config:
                AnalyticsEvents.SettingsMenu.sendEvent(activity.getApplication());
                activity.startActivity(new Intent(activity, SettingsActivity.class));
                break;
            case ManagePacients:
                AnalyticsEvents.ManagerPatients.sendEvent(activity.getApplication());

                activity.startActivity(new Intent(activity, PatientsManagerActivity.class));
                break;
            // This is the only case that sends no analytics event.
            case Prescriptions:
                activity.startActivity(new Intent(activity, PrescriptionListActivity.class));
                break;
            case About:
                AnalyticsEvents.AboutMenu.sendEvent(activity.getApplication());
                activity.startActivity(new Intent(activity, AboutActivity.class));
                break;
            case Rating:
                AnalyticsEvents.RatingMenu.sendEvent(activity.getApplication());

                // Opens this app's store page by package name; when no app handles the market
                // scheme, a toast is shown instead.
                Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    activity.startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "unable to find market app", Toast.LENGTH_LONG).show();
                }

                break;
            case Support:
                AnalyticsEvents.SupportMenu.sendEvent(activity.getApplication());
                UserVoice.launchUserVoice(activity);
                break;

            case ShowTutorial: {
                AnalyticsEvents.ShowTutorialMenu.sendEvent(activity.getApplication());
                Tutorial.showAll(activity);
                // This helper is passed as the dialog's cancel listener, so cancelling Main
                // continues the sequence in onCancel.
                Tutorial.Main.show(activity, this);
            }
            break;

        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // The cast assumes every dialog reporting here is a TutorialDialog. The chain is TermsUse
        // to About and Main to MainNavigation, and cancelling any other tutorial ends it.
        if (((Tutorial.TutorialDialog) dialog).getTutorial() == Tutorial.TermsUse) {
            Tutorial.About.show(mainActivity, this);
        } else if (((Tutorial.TutorialDialog) dialog).getTutorial() == Tutorial.Main) {
            Tutorial.MainNavigation.show(mainActivity, this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alarm_options_silent:
                changeRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
            case R.id.alarm_options_vibrate:
                changeRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;
            case R.id.alarm_options_normal:
                changeRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
        }
    }

    private void changeRingerMode(int newRingerMode) {

        // The stored mode is read before it is overwritten, so it still names the button that is
        // currently selected.
        int oldRingerMode = AlarmHelper.getMyRingerMode(mainActivity);

        TextView alarmButtonOld = getAlarmButton(oldRingerMode);
        TextView alarmButtonNew = getAlarmButton(newRingerMode);

        // The old button is re-enabled with the plain look, and the new one is disabled so the
        // active mode cannot be tapped again.
        alarmButtonOld.setEnabled(true);
        alarmButtonOld.setBackgroundResource(R.drawable.list_selector_holo_light);
        alarmButtonOld.setPadding(0, 5, 0, 20);
        alarmButtonOld.setCompoundDrawablesWithIntrinsicBounds(0, getAlarmImage(oldRingerMode, false), 0, 0);
        alarmButtonOld.setTextColor(mainActivity.getResources().getColor(R.color.app_light_font));

        alarmButtonNew.setEnabled(false);
        alarmButtonNew.setBackgroundResource(R.drawable.alarm_selected_indicator);
        alarmButtonNew.setPadding(0, 5, 0, 20);
        alarmButtonNew.setCompoundDrawablesWithIntrinsicBounds(0, getAlarmImage(newRingerMode, true), 0, 0);
        alarmButtonNew.setTextColor(mainActivity.getResources().getColor(R.color.btn_bg));


        // Saved last, so the next call sees this call's mode as the old one.
        AlarmHelper.setRingerMode(mainActivity, newRingerMode);
    }

    private TextView getAlarmButton(int ringerMode) {

        TextView alarmButton;
        switch (ringerMode) {

            case AudioManager.RINGER_MODE_SILENT:
                alarmButton = alarmSilentButton;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                alarmButton = alarmVibrateButton;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                alarmButton = alarmNormalButton;
                break;
            // Any other value falls back to the normal button, so callers always get a non-null
            // view.
            default:
                alarmButton = alarmNormalButton;
                break;
        }

        return alarmButton;
    }

    private int getAlarmImage(int ringerMode, boolean isPressed) {

        int drawableId = 0;
        switch (ringerMode) {

            case AudioManager.RINGER_MODE_SILENT:
                drawableId = isPressed ? R.drawable.ic_alarm_off_selected : R.drawable.ic_alarm_off;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                drawableId = isPressed ? R.drawable.ic_alarm_vibrate_selected : R.drawable.ic_alarm_vibrate;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                drawableId = isPressed ? R.drawable.ic_alarm_on_selected : R.drawable.ic_alarm_on;
            // Normal falls through into an empty default, which changes nothing. Any other mode
            // returns 0, which leaves the button with no top icon.
            default:
        }

        return drawableId;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter maps the tapped position to its SideMenuItem, and action runs it against the
        // stored activity.
        action(this.sideMenuAdapter.getItem(position), this.mainActivity);
    }
}
