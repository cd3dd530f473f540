/*
 * A full-screen settings popup with three lists: stream quality presets read from the server's
 * stream settings JSON, a white balance row for the camera passed to openPopup, and a sign-out
 * row. initialize binds the views and the cancel and save buttons, and openPopup stores the camera
 * and rebuilds the lists. Picking a stream preset needs a confirmation dialog and only changes
 * currentStreamSetting in memory. closePopup writes that value to KeyValueDB under
 * "default_stream_setting" only when save was pressed; cancel, sign-out or any other close
 * discards it.
 */
package com.zaltaren.Broadcaster.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zaltaren.Broadcaster.R;
import com.zaltaren.Broadcaster.ZaltarenBroadcasterApp;
import com.zaltaren.Broadcaster.config.AppConfig;
import com.zaltaren.Broadcaster.config.KeyValueDB;
import com.zaltaren.Broadcaster.ui.CheckableListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SettingsSelectionView extends CustomFullscreenPopup {
    private static final String TAG = SettingsSelectionView.class.getSimpleName();
    /**
     * Kept so the confirmation and white balance AlertDialogs can be built on the context this
     * view was created with.
     */
    private Context context;
    private TextView versionText = findViewById(R.id.version_label);
    private Button cancelButton = findViewById(R.id.settings_cancel_button);
    private Button saveButton = findViewById(R.id.settings_save_button);
    // A variable that stores whether we should save the user's settings upon exit
    // (this is false until the save button is pressed).
    private boolean shouldSaveSettings;
    // Keep track of the current stream setting user choice
    private String currentStreamSetting;
    /**
     * Set on each openPopup; while null, the camera list has no adapter, so the white balance
     * dialog cannot be reached.
     */
    private Camera mCamera;

    public SettingsSelectionView(Context context) {
        super(context);
        this.context = context;
    }

    public SettingsSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SettingsSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * v must be the inflated layout holding the version label and both buttons; the button
     * references found here replace the ones from the field initializers.
     */
    public void initialize(View v) {
        super.initialize();
        mMainView = v;
        versionText = v.findViewById(R.id.version_label);
        cancelButton = v.findViewById(R.id.settings_cancel_button);
        saveButton = v.findViewById(R.id.settings_save_button);

        // Start from the persisted preset so the matching row is checked, and clear the save flag
        // so closing without pressing save writes nothing.
        currentStreamSetting = new KeyValueDB().getValueByKey("default_stream_setting");
        shouldSaveSettings = false;

        // We don't save settings when the cancel button is pressed.
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopup();
            }
        });

        // We save settings when the save button is pressed
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                shouldSaveSettings = true;
                closePopup();
            }
        });

        versionText.setText("App version: \n1.2.41 (1241)");

        // mCamera is usually still null here, so only the stream and sign-out lists get content
        // until openPopup supplies a camera.
        populateSettingsList();
    }

    // Only save settings upon close if the save button was pressed.
    @Override
    public void closePopup() {
        // The flag is only set by the save button, so a confirmed preset is lost on cancel or
        // sign-out; the superclass is told whether a save took place.
        if (shouldSaveSettings) {
            KeyValueDB kb = new KeyValueDB();
            kb.setValueByKey("default_stream_setting", currentStreamSetting);
            super.closePopup(true);
        } else {
            super.closePopup(false);
        }
    }

    /**
     * Clearing the flag stops a save from an earlier session from carrying over to this one.
     */
    public void openPopup(Runnable runnable, Camera camera) {
        super.openPopup(runnable);
        // Settings should not be saved as soon as the view opens.
        shouldSaveSettings = false;
        mCamera = camera;
        // Refresh the settings list.
        populateSettingsList();
    }

    /**
     * Nothing is set on any list unless the stream settings JSON exists and has keys; in that case
     * every list keeps whatever adapter an earlier call gave it.
     */
    private void populateSettingsList() {
        final ListView streamSettingsListView = findViewById(R.id.stream_settings_listview);
        ListView cameraSettingsListView = findViewById(R.id.camera_settings_listview);
        final ListView userSettingsListView = findViewById(R.id.user_settings_listview);

        final ArrayList<String> streamSettingsList = new ArrayList<>();
        final ArrayList<String> cameraSettingsList = new ArrayList<>();
        final ArrayList<String> userSettingsList = new ArrayList<>();

        final JSONObject streamSettingsJSON = AppConfig.API_ENDPOINT.getmStreamSettings();
        currentStreamSetting = new KeyValueDB().getValueByKey("default_stream_setting");
        // If we have downloaded the server's settings, we can go ahead and populate the settings list from them.
        if (streamSettingsJSON != null && streamSettingsJSON.names() != null) {
            // Each top-level key is one preset; getView later fetches a preset's details by the
            // same index in names(), which keeps rows and JSON objects aligned.
            for (int i = 0; i < streamSettingsJSON.names().length(); i++) {
                try {
                    streamSettingsList.add(streamSettingsJSON.names().getString(i));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }

            cameraSettingsList.add(getResources().getString(R.string.white_balance_label));
            // Show the sign-out button.
            userSettingsList.add(getResources().getString(R.string.sign_out_label));

            streamSettingsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            streamSettingsListView.setSelector(R.color.custom_light_grey);
            streamSettingsListView.setAdapter(new ArrayAdapter<String>(this.getContext(),
                    R.layout.double_text_list_item,
                    R.id.text1,
                    streamSettingsList) {
                @NonNull
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    CheckableListItem view = (CheckableListItem) super.getView(position, convertView, parent);
                    final TextView text1 = view.findViewById(R.id.text1);
                    final TextView text2 = view.findViewById(R.id.text2);
                    final ImageView img = view.findViewById(R.id.check_mark);
                    view.injectImage(img);
                    // The row title is the string resource whose name equals the preset key,
                    // resolved in the app's package.
                    text1.setText(getResources().getString(
                                    getResources()
                                            .getIdentifier(streamSettingsList.get(position), "string", ZaltarenBroadcasterApp.getInstance().getPackageName())
                            )
                    );
                    // Checking happens while the row is drawn, so the saved preset shows as
                    // selected whenever it scrolls into view.
                    if (currentStreamSetting.equals(streamSettingsList.get(position))) {
                        streamSettingsListView.setItemChecked(position, true);
                    }
                    try {
                        String finalString = "";
                        // The subtitle is built from four integer fields; e.g. 1280, 720, 2500000
                        // and 30 give "1280x720, 2.5Mbit/s, 30 fps", the bitrate cast to float
                        // before dividing so fractions survive. A missing field throws, which is
                        // recorded, and the subtitle is then left unchanged.
                        JSONObject sets = streamSettingsJSON.getJSONObject(streamSettingsJSON.names().getString(position));
                        finalString += sets.getInt("videoWidth") + "x";
                        finalString += sets.getInt("videoHeight") + ", ";
                        finalString += ((float) sets.getInt("videoBitrate")) / 1000000 + "Mbit/s, ";
                        finalString += sets.getInt("videoFrameRate") + " fps";
                        text2.setTextSize(13);
                        text2.setText(finalString);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    return view;
                }
            });

            // In single-choice mode the list has already checked the tapped row before this runs;
            // the dialog decides whether that selection stands.
            streamSettingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Ask the user to confirm before changing the stream quality.
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Confirming only updates the in-memory choice; it is
                                    // persisted when the popup closes via save.
                                    streamSettingsListView.setItemChecked(position, true);
                                    currentStreamSetting = streamSettingsList.get(position);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // The list checked the tapped row; the saved choice is checked again
                                    streamSettingsListView.setItemChecked(position, false);
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    final AlertDialog dialog = builder.setTitle(getResources().getString(R.string.are_you_sure_label))
                            .setMessage(getResources().getString(R.string.changing_quality_warning))
                            .setPositiveButton(getResources().getString(R.string.dialog_confirm_label), dialogClickListener)
                            .setNegativeButton(getResources().getString(R.string.dialog_disapprove_label), dialogClickListener).show();
                    // The buttons only exist once the dialog is shown, which is why show() ends
                    // the builder chain before they are recoloured.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(android.R.color.black));
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(android.R.color.black));
                }
            });
            // The camera row is offered only when openPopup received a camera.
            if (mCamera != null) {
                cameraSettingsListView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, userSettingsList) {
                    @Override
                    @NonNull
                    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);
                        TextView text1 = view.findViewById(android.R.id.text1);
                        text1.setText(cameraSettingsList.get(position));
                        return view;
                    }
                });
                cameraSettingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // This listener is only installed while mCamera is non-null, so the dialog
                        // can rely on it.
                        SettingsSelectionView.this.openWhiteBalanceDialog();
                    }
                });
            } else {
                // An earlier open with a camera left its row behind
                cameraSettingsListView.setAdapter(null);
                cameraSettingsListView.setOnItemClickListener(null);
            }
            userSettingsListView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, userSettingsList) {
                @Override
                @NonNull
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView text1 = view.findViewById(android.R.id.text1);
                    text1.setText(userSettingsList.get(position));
                    return view;
                }
            });
            userSettingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Sign the user out.
                    closePopup();
                    AppConfig.cameraActivity.userLogout();
                }
            });

        }

    }

    /**
     * Lists the camera's supported white balance modes with the current one preselected, and
     * applies the chosen mode only when the user confirms.
     */
    private void openWhiteBalanceDialog() {
        Camera.Parameters params = mCamera.getParameters();
        final List<String> list = params.getSupportedWhiteBalance();
        // A camera without white balance modes has nothing to pick from
        if (list == null) {
            return;
        }
        String currentWB = params.getWhiteBalance();
        System.out.println("CurrentWB:" + currentWB);
        // If the current mode is not in the list, the index stays 0, so the first supported mode
        // is preselected.
        int currentWBIndex = 0;
        for(int i = 0; i < list.size(); i++){
            if(list.get(i).equals(currentWB)) {
                currentWBIndex = i;
                break;
            }
        }
        // A one-element array lets the anonymous listeners update the selection, since they can
        // only capture effectively final locals.
        final int[] selectedItem = {currentWBIndex};
        final CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog);
        builder.setTitle("Select white balance")
                .setSingleChoiceItems(cs, currentWBIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int selectedIndex){
                        selectedItem[0] = selectedIndex;
                    }
                })
                .setPositiveButton(R.string.dialog_confirm_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.out.println("SELECTED WHITEBALANCE: " + String.valueOf(cs[selectedItem[0]]));
                        // Fresh parameters are read at confirm time, so only the white balance is
                        // changed from the camera's state at that moment; a RuntimeException from
                        // setParameters is dropped and the dialog just closes.
                        Camera.Parameters p = mCamera.getParameters();
                        p.setWhiteBalance(cs[selectedItem[0]].toString());
                        try {
                        mCamera.setParameters(p);}
                        catch (RuntimeException ignored){}
                    }
                })
                .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.out.println("User cancelled");
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

    }


}
