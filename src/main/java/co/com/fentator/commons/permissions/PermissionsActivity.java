/*
 * Shows a screen listing the permission codes passed in the launching intent: one row per code,
 * with a switch showing its grant state plus its title and description from PermissionManager.
 * Tapping a row that is not granted requests that single code with no explanatory dialog. Each
 * time the screen resumes, the rows are rebound, and once nothing is missing the activity named in
 * the intent is started and this screen finishes. While it exists, it also holds the process-wide
 * uncaught exception handler.
 */
package co.com.fentator.commons.permissions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.com.fentator.commons.R;
import co.com.fentator.commons.utils.ActivityUtils;
import co.com.fentator.commons.util.Logger;
import co.com.fentator.commons.utils.VersionUtils;
import co.com.fentator.commons.util.ResourceLookup;

public class PermissionsActivity extends AppCompatActivity{

    /**
     * Holds an int array of PermissionManager codes.
     */
    public static String EXTRA_PERMISSIONS_DATA = "PERMISSIONS_DATA";

    /**
     * Holds a fully qualified class name, loaded with Class.forName when the target is launched.
     */
    public static String EXTRA_ACTIVITY = "PERMISSIONS_ACTIVITY";

    private RecyclerView permissionsList;

    private PermissionsAdapter adapter;

    private String activityClassName;

    public Thread.UncaughtExceptionHandler uncaughtHandler;

    /**
     * Field initialisers run before the constructor body, so this captures the handler that was in
     * place before this activity replaced it.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();


    /**
     * The handler is installed as the process-wide default as soon as this activity is
     * constructed, and the earlier one is put back when this screen is destroyed.
     */
    public PermissionsActivity() {
        super();
        this.uncaughtHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger.error("PermissionsActivity", "Uncaught exception in activity.", e);
                ActivityUtils.handleCrash(PermissionsActivity.this);
                finish();
            }
        };

        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appName = ResourceLookup.of().getAppName();

        ActivityUtils.setupActivity(this, true);
        setContentView(R.layout.permissions_activity);

        setTitle(String.format(getString(R.string.permissions_title), appName));

        ImageView appImage = findViewById(R.id.permissions_app_image);

        // The round launcher icon is preferred; a lookup result of 0 means it was not found, so
        // the square icon is used instead.
        int imageIdRes = ResourceLookup.of().getResourceId("ic_launcher_round");
        if(imageIdRes==0){
            imageIdRes = ResourceLookup.of().getResourceId("ic_launcher");
        }
        appImage.setImageResource(imageIdRes);

        TextView descriptionText = findViewById(R.id.permissions_description_text);
        descriptionText.setText(String.format(getString(R.string.permissions_description),appName));


        permissionsList = findViewById(R.id.permissions_list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        permissionsList.setLayoutManager(layoutManager);

        Button permissionButton = findViewById(R.id.permission_button);
        // The button opens the target straight away, even while permissions are still missing.
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchTargetActivity();
            }
        });


        // Runs last because it sets the adapter on the list configured above, and onResume needs
        // that adapter to exist.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces both the code list and the target, with a fresh adapter.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        int[] permissions  = intent.getIntArrayExtra(EXTRA_PERMISSIONS_DATA);
        activityClassName = intent.getStringExtra(EXTRA_ACTIVITY);

        adapter = new PermissionsAdapter(permissions);
        permissionsList.setAdapter(adapter);
    }

    private void launchTargetActivity() {
        try {
            Class<?> classToLaunch = Class.forName(activityClassName);
            ActivityUtils.launchActivity(this, classToLaunch, null);
        } catch (ClassNotFoundException e) {
            // Activity class not found, do nothing
        }
        // Runs in every case, so a class name that cannot be found still closes the screen.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after a system permission or settings
        // screen, so the switches are rebound and the target opens as soon as nothing is missing.
        adapter.notifyDataSetChanged();
        if (!PermissionManager.hasMissingPermissions(this, adapter.permissions)) {
            launchTargetActivity();
        }
    }

    @Override
    protected void onDestroy() {
        // Restores the earlier handler only if ours is still installed, so a handler set by other
        // code in the meantime is left in place.
        if(Thread.getDefaultUncaughtExceptionHandler()==uncaughtHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every finish here, whether from the button, onResume or the crash handler, also removes
        // the task where the platform supports it.
        if(VersionUtils.supportsFinishAndRemoveTask()) {
            finishAndRemoveTask();
        }else{
            super.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Rebinds every row so the switches show the new grant state; the request code and results
        // are not inspected.
        permissionsList.getAdapter().notifyDataSetChanged();
    }

    public class PermissionsAdapter extends RecyclerView.Adapter<PermissionsAdapter.PermissionViewHolder> {

        private int[] permissions;
        public PermissionsAdapter(int[] permissions) {
            this.permissions = permissions;
        }

        @Override
        public PermissionViewHolder onCreateViewHolder(ViewGroup group, int i) {
            LinearLayout view = (LinearLayout) LayoutInflater.from(group.getContext())
                    .inflate(R.layout.permissions_item, group, false);
            return new PermissionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PermissionViewHolder permissionViewHolder, final int index) {
            Context context = permissionViewHolder.itemLayout.getContext();

            final SwitchCompat permissionSwitch = permissionViewHolder.itemLayout.findViewById(R.id.permission_switch);
            TextView permissionText = permissionViewHolder.itemLayout.findViewById(R.id.permission_text);

            // Grant state is read fresh on each bind, which is why notifyDataSetChanged is enough
            // to refresh the switches.
            permissionSwitch.setChecked(PermissionManager.isGranted(context, permissions[index]));
            permissionSwitch.setText(PermissionManager.getPermissionTitle(context, permissions[index]));

            permissionText.setText(PermissionManager.getPermissionDescription(context,permissions[index]));

            if(!permissionSwitch.isChecked()) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int permission = permissions[index];
                        // showDescription is false, so settings-based codes open their screen
                        // directly, while runtime codes may still show the rationale dialog.
                        PermissionManager.requestPermissionsWithRationale(PermissionsActivity.this, new int[] {permission} ,false);
                    }
                };
                ((View)permissionSwitch.getParent()).setOnClickListener(listener);
                permissionSwitch.setOnClickListener(listener);
                permissionText.setOnClickListener(listener);

            }else{
                // A granted row cannot be toggled back from here.
                permissionSwitch.setClickable(false);
            }
        }

        @Override
        public int getItemCount() {
            // One row per code, in the order the codes were passed.
            return permissions.length;
        }

        public class PermissionViewHolder extends RecyclerView.ViewHolder{
            public LinearLayout itemLayout;

            public PermissionViewHolder(LinearLayout v) {
                super(v);
                itemLayout = v;
            }

        }

    }


}
