/*
 * Shown when the account is in use on another device. It logs the conflict events and shows one of
 * two sections in a single layout. The first section offers an upgrade through PurchaseActivity or
 * a switch to the second section. The second section names the device given by the "IID" intent
 * extra, read once from the user's device list in Firebase, and lets the user make a device the
 * default before going to MainActivity. Back moves to the first section rather than leaving, and
 * the activity registers itself as the application's current activity.
 */
package digital.simply.goalsandtasks.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import digital.simply.goalsandtasks.R;
import digital.simply.goalsandtasks.model.CloudSyncManager;
import digital.simply.goalsandtasks.model.Theme;
import digital.simply.goalsandtasks.model.User;
import digital.simply.goalsandtasks.utils.Analytics;
import digital.simply.goalsandtasks.utils.Utils;

public class PurchaseMultiDeviceActivity extends AppCompatActivity {

    static String TAG = "PurchaseMultiDeviceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEventSentToMultiDeviceConflictSectionView();
        Analytics.logEventMultiDevicePromptedToUpgrade();

        setContentView(R.layout.activity_purchase_multidevice);

        findViewById(R.id.root).setBackground(Theme.getBrandBackground());

        // The extra may be absent; loadSecondSectionUI handles null.
        loadSecondSectionUI(getIntent().getStringExtra("IID"));

        GoalsAndTasksApp application = (GoalsAndTasksApp) getApplication();

        application.setCurrentActivity(this);
    }

    @Override
    public void onBackPressed(){
        // Back never closes this activity; it always shows the first section, even when that
        // section is already visible.
        goToFirstScreen();
    }


    public void goToPurchaseActivity(View v){
        Analytics.logEventMultiDevicePromptedToUpgradeAndSelected();
        Intent purchaseIntent = new Intent(this, PurchaseActivity.class);
        purchaseIntent.putExtra(PurchaseActivity.SOURCE_TAG, "MultiDeviceActivity");
        startActivity(purchaseIntent);
    }

    public void goToSecondScreen(View v){
        Analytics.logEventMultiDevicePromptedToUpgradeAndTransfer();
        findViewById(R.id.first_section).setVisibility(View.GONE);
        findViewById(R.id.second_section).setVisibility(View.VISIBLE);
    }

    private void goToFirstScreen(){
        findViewById(R.id.second_section).setVisibility(View.GONE);
        findViewById(R.id.first_section).setVisibility(View.VISIBLE);
    }

    private void loadSecondSectionUI(String IID){

        final TextView name = findViewById(R.id.tv_model_name);
        // A null IID shows the placeholder and makes no database query.
        if(IID == null){
            name.setText(R.string.unknown_device);
        } else {
            GoalsAndTasksApp.getAppData();
            // A single-value read fetches the list once and does not keep listening. The name
            // changes only when that device's child exists; otherwise the layout's text stays, and
            // a cancelled read is ignored.
            CloudSyncManager.getUsersDevicesListRef(User.getCurrentUserKey(this, "loadSecondSectionUI"))
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.child(IID).exists()){
                        name.setText((String)dataSnapshot.child(IID).child("name").getValue());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    public void handleTransfer(View v){
        // Takes the IID from Utils.getSavedIID, not from the intent extra whose name the second
        // section shows.
        String IID = Utils.getSavedIID();
        GoalsAndTasksApp.getAppData();
        CloudSyncManager.setDeviceAsDefault(IID, User.getCurrentUserKey(this, "handleTransfer"));

        // MainActivity is started without finishing this activity.
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        startActivity(mainActivityIntent);
    }

}
