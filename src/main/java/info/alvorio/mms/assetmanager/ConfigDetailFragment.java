/*
 * Edits one saved playback configuration, made of a name, a description and a Scene with model,
 * motion and music URIs, through the config content provider. onCreateView picks the mode from the
 * host activity's intent: ACTION_INSERT pre-fills from extras, ACTION_EDIT loads the row at the
 * intent's URI, and anything else finishes the activity. Picker results under request codes 4, 5
 * and 6 write into the Scene. OK serialises the Scene to JSON and inserts or updates the row,
 * showing a dialog if the database rejects it.
 */
package info.alvorio.mms.assetmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import info.alvorio.mms.assetmanager.common.ConfigColumns;
import info.alvorio.mms.assetmanager.common.config.ModelMotion;
import info.alvorio.mms.assetmanager.common.config.Scene;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDetailFragment extends SherlockFragment implements View.OnClickListener {

    private static final Logger logger = Logger.getLogger(ConfigDetailFragment.class.getName());
    /**
     * The intent's data if present, else ConfigColumns.CONTENT_URI; insert adds under it and edit
     * updates it.
     */
    Uri uri;


    EditText nameEdit;
    EditText descriptionEdit;
    TextView modelText;
    TextView  motionText;
    TextView  musicText;

    Button modelButton;
    Button motionButton;
    Button musicButton;
    Button okButton;


    /**
     * Projection for the edit query; onCreateView reads by position, so index 2 is config_name, 3
     * description and 4 config_data, and reordering this array shifts those reads.
     */
    String columns[] = {
            "_id",
            "config_type",
            "config_name",
            "description",
            "config_data",
    };
    /**
     * onActivityResult and the OK handler dereference this, and onCreateView sets it for insert
     * and edit intents.
     */
    Scene config;

    Cursor cursor;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.info("onActivityResult: resultCode = " + resultCode + " requestCode = " + requestCode + " data = " + data);
        // Each code matches a picker started in onClick: 4 model, 5 motion, 6 music. A cancelled
        // pick or null data leaves the form unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 4 && data != null) {
            Uri uri = data.getData();

                modelText.setText(uri.toString());
                // Only the first ModelMotion is edited; label and Scene change together so the
                // saved JSON matches what is shown.
                config.getMotions().get(0).setModelUri(uri.toString());

        } else if (resultCode == Activity.RESULT_OK && requestCode == 5 && data != null) {
            Uri uri = data.getData();


            motionText.setText(uri.toString());
            config.getMotions().get(0).setMotionUri(uri.toString());

        } else if (resultCode == Activity.RESULT_OK && requestCode == 6 && data != null) {
            Uri uri = data.getData();


            musicText.setText(uri.toString());
            config.setMusicUri(uri.toString());

        }
    }

    @Override
    public void onClick(View v) {
        if (v == okButton) {
            try {
                ContentValues values = new ContentValues();
                values.put("config_name", nameEdit.getText().toString());
                values.put("description", descriptionEdit.getText().toString());
                // The whole Scene is stored as one JSON string in config_data; a JSONException is
                // only logged and the screen stays open.
                String json = config.toJson().toString();
                values.put("config_data", json);
                logger.info("json = " + json);
                if (Intent.ACTION_INSERT.equals(getActivity().getIntent().getAction())) {


                    // New rows always get config_type player1; edits keep the row's existing type
                    // because this key is not put.
                    values.put("config_type", "player1");

                    // The new row's URI is returned to the caller as the activity result before
                    // finishing.
                    Uri newUri = getActivity().getContentResolver().insert(uri, values);

                    final Intent i = new Intent();
                    i.setData(newUri);
                    getActivity().setResult(Activity.RESULT_OK, i);
                    getActivity().finish();
                } else if (Intent.ACTION_EDIT.equals(getActivity().getIntent().getAction())) {
                    // Edit passes no selection, so the row is chosen by uri alone, and no result
                    // is set before finishing.
                    getActivity().getContentResolver().update(uri, values, null, null);
                    getActivity().finish();
                } else {
                    getActivity().finish();
                }
            } catch (SQLiteConstraintException e) {
                // Listed before SQLException, its superclass; the unique index on config_name
                // raises it for a duplicate name, and the Japanese text says update error and that
                // the name is already in use.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("更新エラー");
                builder.setMessage("名前が既に使われています。");
                builder.setPositiveButton(android.R.string.ok, new CancelConfigListener(this));
                builder.create().show();
            } catch (SQLException e) {
                // Other database failures show a generic insert-failed message and leave the
                // activity open for another try.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Error");
                builder.setMessage(getString(R.string.config_insert_failed));
                builder.setPositiveButton(android.R.string.ok, new NoOpClickListener(this));
                builder.create().show();
            } catch (JSONException e) {
                Logger.getLogger(ConfigDetailFragment.class.getName()).log(Level.SEVERE, null, e);
            }
        }else if(v ==  modelButton){
            // Any picker that handles this MIME type can return the model file; its URI comes back
            // under request code 4.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("application/x-mmd-pmd");
            startActivityForResult(i, 4);
        }else if(v ==  motionButton){
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("application/x-mmd-vmd");
            startActivityForResult(i, 5);
        }else if(v ==  musicButton){
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("audio/*");
            startActivityForResult(i, 6);
        }
    }

    public ConfigDetailFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.config_detail, container, false);
        // Mode and target come from the host activity's intent, so this fragment needs an activity
        // launched with insert or edit.
        uri = getActivity().getIntent().getData();
        if (uri == null) {
            uri = ConfigColumns.CONTENT_URI;
        }
        nameEdit = ((EditText) view.findViewById(R.id.configNameEditText));
        descriptionEdit = ((EditText) view.findViewById(R.id.descriptionEditText));
        modelText = ((TextView) view.findViewById(R.id.modelText));
        motionText = ((TextView) view.findViewById(R.id.motionText));
        musicText = ((TextView) view.findViewById(R.id.musicText));
        if (Intent.ACTION_INSERT.equals(getActivity().getIntent().getAction())) {
            Intent intent = getActivity().getIntent();
            if (intent.getExtras() != null) {
                String configName = intent.getExtras().getString("config_name");
                if (configName != null) {
                    nameEdit.setText(configName);
                }
                String descriptionString = intent.getExtras().getString("description");
                // Unlike the name, the description is set even when the extra is missing.
                descriptionEdit.setText(descriptionString);
                String jsonString = intent.getExtras().getString("config_data");
                if (jsonString != null) {
                    try {
                        config = new Scene(new JSONObject(jsonString));
                    } catch (JSONException e1) {
                        // Bad JSON is logged and replaced by an empty Scene with one blank
                        // ModelMotion, the shape the picker handlers expect.
                        Logger.getLogger(ConfigDetailFragment.class.getName()).log(Level.SEVERE, null, e1);
                        ArrayList<ModelMotion> modelMotions = new ArrayList<ModelMotion>();

                        modelMotions.add(new ModelMotion("", ""));
                        config = new Scene("", modelMotions);
                    }
                }
                // Without config_data the same empty Scene is built, so the labels below always
                // have a first ModelMotion to read.
                if (config == null) {
                    ArrayList<ModelMotion> modelMotions = new ArrayList<ModelMotion>();
                    modelMotions.add(new ModelMotion("", ""));
                    config = new Scene("", modelMotions);
                }
                modelText.setText(config.getMotions().get(0).getModelUri());
                motionText.setText(config.getMotions().get(0).getMotionUri());
                musicText.setText(config.getMusicUri());



            }
            // Covers an insert intent with no extras, which skips the block above.
            if (config == null) {
                ArrayList<ModelMotion> modelMotions = new ArrayList<ModelMotion>();
                modelMotions.add(new ModelMotion("", ""));
                config = new Scene("", modelMotions);
            }


        } else if (Intent.ACTION_EDIT.equals(getActivity().getIntent().getAction())) {
            Intent intent = getActivity().getIntent();
            cursor = getActivity().getContentResolver().query(getActivity().getIntent().getData(), columns, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    nameEdit.setText(cursor.getString(2));
                    descriptionEdit.setText(cursor.getString(3));
                    // JSON carried in the intent wins over the stored column, while name and
                    // description still come from the row.
                    String jsonString = intent.getStringExtra("config_data");
                    if (jsonString != null) {
                        config = new Scene(new JSONObject(jsonString));

                    } else {

                        // Invalid stored JSON goes to the catch below, which logs it and uses an
                        // empty Scene but keeps the name and description already filled.
                        config = new Scene(new JSONObject(cursor.getString(4)));
                    }
                    if (config == null) {
                        ArrayList<ModelMotion> modelMotions = new ArrayList<ModelMotion>();

                        modelMotions.add(new ModelMotion("", ""));
                        config = new Scene("", modelMotions);
                    }
                    modelText.setText(config.getMotions().get(0).getModelUri());
                    motionText.setText(config.getMotions().get(0).getMotionUri());
                    musicText.setText(config.getMusicUri());
                } else {
                    // The row is gone: an empty entry, so OK updates nothing and closes.
                    ArrayList<ModelMotion> modelMotions = new ArrayList<ModelMotion>();
                    modelMotions.add(new ModelMotion("", ""));
                    config = new Scene("", modelMotions);
                }
            } catch (JSONException e1) {
                Logger.getLogger(ConfigDetailFragment.class.getName()).log(Level.SEVERE, null, e1);
                ArrayList<ModelMotion> modelMotions = new ArrayList<ModelMotion>();
                modelMotions.add(new ModelMotion("", ""));
                config = new Scene("", modelMotions);
            } finally {
                // Closed whatever happened, so the cursor is unusable after onCreateView returns.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            // Any other action has nothing to edit, so the activity is closed; config stays null
            // and the buttons are still wired below.
            getActivity().finish();
        }

        // All four buttons share this fragment as listener; onClick tells them apart by identity.
        modelButton  = (Button) view.findViewById(R.id.modelButton);
        motionButton  = (Button) view.findViewById(R.id.motionButton);
        musicButton  = (Button) view.findViewById(R.id.musicButton);
        okButton  = (Button) view.findViewById(R.id.okButton);

        okButton.setOnClickListener(this);
        modelButton.setOnClickListener(this);
        motionButton.setOnClickListener(this);
        musicButton.setOnClickListener(this);

        return view;
    }


}
