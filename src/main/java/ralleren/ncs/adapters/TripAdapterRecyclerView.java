/*
 * Shows a driver's trips in a RecyclerView and turns taps on each row into trip status reports.
 * Each bound row takes one of three layouts, chosen by the trip's ConfirmNumber: a blank separator
 * for "-", a manifest header for "MSR", or an ordinary trip or node row for anything else. Within
 * a layout, the trip's state, SharedKey, callType and nodeType decide which widgets, times,
 * colours and action button label appear. A click later reads that label back to choose what to
 * do. For pickup, shift and at-location actions, the location-based methods first compare the last
 * saved position with the trip's pickup point. Before each report, the code sets the shared
 * TaxiPlexer.currentTrip, and every bind and click reads AVL_Service settings and prefs afresh.
 */
package ralleren.ncs.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.DistanceCalculator;
import ralleren.ncs.Farsi;
import ralleren.ncs.R;
import ralleren.ncs.TaxiPlexer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import static ralleren.ncs.AVL_Service.AllowablePickupDropoffDistance;
import static ralleren.ncs.AVL_Service.MessageTypeIfActionNotAllowed;
import static ralleren.ncs.AVL_Service.NotAllowActionIfAway;
import static ralleren.ncs.AVL_Service.SDHidePUDateTime;
import static ralleren.ncs.AVL_Service.SDProceedToStopBtn_lbl;
import static ralleren.ncs.AVL_Service.SDShowDropAddress;
import static ralleren.ncs.AVL_Service.SDSkipMeterActionsByFundingSource;
import static ralleren.ncs.AVL_Service.SDTripListFirstLine;
import static ralleren.ncs.AVL_Service.SDUnitOfDistance;
import static ralleren.ncs.AVL_Service.SoftmeterAutoStartup;
import static ralleren.ncs.AVL_Service.centrodyneMeterAvailable;
import static ralleren.ncs.AVL_Service.prefs;
import static ralleren.ncs.AVL_Service.restrictSoftPickupIfMeterConnected;
import static ralleren.ncs.R.dimen._5ssp;
import static ralleren.ncs.TaxiPlexer.HH_mm_Formatter;
import static ralleren.ncs.TaxiPlexer.HHmm_EEE_d_Formatter;
import static ralleren.ncs.TaxiPlexer.HHmm_d_Formatter;
import static ralleren.ncs.TaxiPlexer.MRMS_DateFormat;

/**
 * RecyclerView adapter over an in-memory list of TaxiPlexer.Trip objects, one row per entry, using
 * the trip_row layout and its ViewHolder. The list starts empty; add, set, remove, clear and
 * getPosition are its only writers, and all but set notify the RecyclerView of the change.
 */
public class TripAdapterRecyclerView extends RecyclerView.Adapter<TripAdapterRecyclerView.ViewHolder> {
       /**
        * Context used to inflate rows, fetch strings, colours and drawables, and build dialogs;
        * only separator rows check whether it is a TaxiPlexer instance before painting their
        * background.
        */
       private Context caller_context;
       /**
        * Display order equals list order; position i in the RecyclerView is always trips.get(i).
        */
       private ArrayList<TaxiPlexer.Trip> trips = new ArrayList<TaxiPlexer.Trip>();
       /**
        * Maps a manifest number to whether that manifest is shown expanded; only header rows read
        * it, to pick the add or remove icon. The constructor stores the caller's map itself, so
        * changes the caller makes are seen on the next bind.
        */
       HashMap<String, Boolean> MFView;

       /** 
        * Constructor for TripAdapterRecyclerView class. 
        * *
        * @param		ctxtCaller		calling context.
        * @param		iCallerType		type of caller.
        * @param		hshMfView		hashmap of manifest expanded states
        */
       public TripAdapterRecyclerView(Context ctxtCaller, int iCallerType, HashMap<String, Boolean> hshMfView) {
              // Kept for inflation, resources and dialogs for the adapter's whole life.
              caller_context = ctxtCaller;
              // No copy is made; a key missing from the map, or mapped to null, reads as
              // collapsed.
              MFView = hshMfView;
       }

       /**
        * This method overrides super class onCreateViewHolder and inflates the layout of a trip item.
        * @return         onCreateViewHolder  ViewHolder       viewholder for trip items.
        */
       @Override
       public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
              // attachToRoot is false because RecyclerView attaches the row itself; passing the
              // parent still lets the row's layout parameters be resolved against it.
              View view = LayoutInflater.from(caller_context).inflate(R.layout.trip_row, parent, false);

              // The holder caches the row's widget lookups once, so each later bind only sets
              // values.
              return new ViewHolder(view);
       }
       /**
        * This method  overrides super class onBindViewHolder and Initialize an individual Trip in the list.
        * @param    tripViewHolderItem  ViewHolder       viewholder for individual trips
        * @param    i                   int              integer value for position
        */

       @Override
       public void onBindViewHolder(final ViewHolder tripViewHolderItem, final int i) {
              // The whole bind runs in one try block. Any exception, such as a non-numeric
              // tripNumber or a null field, is printed and the rest of the bind is skipped, so a
              // recycled row can keep values from the trip it showed before.
              try {
                     // Starts as the current time, which stays the baseline only if parsing the
                     // fixed string below fails.
                     Calendar c = Calendar.getInstance(Locale.US);
                     Date default_date = c.getTime();
                     // Dates not after this baseline are treated as unset, and their time fields
                     // are left blank further down.
                     String date_string = "000000 01011900"; // default date for comparisons of Date objects.
                     try {
                            // MRMS_DateFormat is a shared formatter from TaxiPlexer; the parsed
                            // value becomes the baseline for every time comparison in this bind.
                            default_date = MRMS_DateFormat.parse(date_string);
                     } catch (ParseException e) {
                            // On failure the baseline stays "now", so scheduled or actual times
                            // earlier than the current moment would also be shown as blank.
                            Toast.makeText(caller_context, "[Exception in Parsing Date [" + e.getMessage() + "]", Toast.LENGTH_LONG).show();
                     }
                     // Looked up by adapter position and captured as final so the click lambdas
                     // and listeners below act on this row's trip even after the list changes.
                     final TaxiPlexer.Trip t = trips.get(i);

                     // The button is tagged with the position it was bound at.
                     tripViewHolderItem.btnTripAction.setTag(i);
                     // The navigation icon opens the route map for the manifest of this row's
                     // trip; it is made visible only for header rows when splitTripsAsNodes is
                     // set.
                     tripViewHolderItem.navigateIcon.setOnClickListener(view -> TaxiPlexer.taxiPlexer.loadRouteMap(t.manifestNum));
                     // A new listener is created on each bind. It branches on the button's current
                     // label text, so the labels set later in this method, and any relabelling
                     // done by a click, act as the row's state machine. Changing any of the
                     // matched string resources changes which branch a click takes.
                     tripViewHolderItem.btnTripAction.setOnClickListener(new View.OnClickListener() {
                            // Belongs to this listener instance only, so it restarts at zero
                            // whenever the row is rebound. Only the last branch below reads it.
                            private long firstClickTime = 0;
                            @Override

                            public void onClick(View view) {
                                   Button selectedButton = (Button) view;
                                   // Labels are compared as plain text with equals, so a label
                                   // that is run through Farsi.Convert or changed in any other way
                                   // would fall through to later branches.
                                   if (selectedButton.getText().toString().equals(caller_context.getResources().getString(R.string.pickup))) {
                                          TaxiPlexer.currentTrip = t;
                                          // The scheduled pickup time on the shared current trip
                                          // is replaced with the click time before any distance
                                          // check, so it changes even when the pickup is then
                                          // refused.
                                          TaxiPlexer.currentTrip.SchPUReqTime = new Date();

                                          double AllowablePickupDistance = AllowablePickupDropoffDistance;
                                          // The position comes from the LastLatitude and
                                          // LastLongitude prefs; if none is saved, "0" is used,
                                          // which places the driver at coordinate 0,0. A pickup
                                          // coordinate that is not numeric throws
                                          // NumberFormatException from Double.valueOf and is not
                                          // caught by this listener.
                                          double distance = DistanceCalculator.CalculateDistance(Double.valueOf(prefs.getString("LastLatitude","0")), Double.valueOf(prefs.getString("LastLongitude","0")), Double.valueOf(TaxiPlexer.currentTrip.PUlat), Double.valueOf(TaxiPlexer.currentTrip.PUlong));
                                          // When not within the allowed distance, the pickup is
                                          // blocked if flag 0 of NotAllowActionIfAway is '1', the
                                          // funding source is not in the skip list, soft pickup is
                                          // not restricted, and the soft meter preference is off.
                                          // Otherwise a connected meter may be required, or the
                                          // pickup is sent with a warning. Within the allowed
                                          // distance the pickup is sent directly from the else
                                          // branch below.
                                          if (!(distance < AllowablePickupDistance)){
                                                 if (NotAllowActionIfAway.charAt(0) == '1' && !SDSkipMeterActionsByFundingSource.contains(TaxiPlexer.currentTrip.fundingSource) && !restrictSoftPickupIfMeterConnected && !prefs.getBoolean("softMeterCheckbox",SoftmeterAutoStartup)) {
                                                        if (SDUnitOfDistance.equalsIgnoreCase("Mile")) {
                                                               // The raw distance is divided by 1609 for miles or
                                                               // by 1000 for kilometres and shown with two
                                                               // decimals. For example, 3218 becomes "2.00" miles,
                                                               // and 2500 becomes "2.50" kilometres.
                                                               TaxiPlexer.taxiPlexer.showCustomToast(String.format(Farsi.Convert(TaxiPlexer.taxiPlexer.getResources().getString(R.string.xMilesAwayFromPickUp)), (String.format(Locale.US,"%.2f", (double) (distance / 1609))) + ""), -1, R.color.btn_red);
                                                        } else {
                                                               TaxiPlexer.taxiPlexer.showCustomToast(String.format(Farsi.Convert(TaxiPlexer.taxiPlexer.getResources().getString(R.string.xKiloMeterAwayFromPickUp)), (String.format(Locale.US,"%.2f", (double) (distance / 1000))) + ""), -1, R.color.btn_red);
                                                        }
                                                 } else if(SDSkipMeterActionsByFundingSource.contains(TaxiPlexer.currentTrip.fundingSource) == false && restrictSoftPickupIfMeterConnected && (prefs.getBoolean("softMeterCheckbox", SoftmeterAutoStartup) == true || prefs.getBoolean("PulsarMeter", false)|| prefs.getBoolean("CentrodyneMeter", centrodyneMeterAvailable) == true)){
                                                        TaxiPlexer.taxiPlexer.exceptionToast(caller_context.getResources().getString(R.string.please_use_meter_to_perform_pickup));
                                                 } else {
                                                        // The pickup is reported first, and the distance
                                                        // warning is shown afterwards, as a toast rather
                                                        // than the coloured custom toast used in the
                                                        // blocking branch.
                                                        TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "PICKEDUP");
                                                        if (SDUnitOfDistance.equalsIgnoreCase("Mile")) {
                                                               TaxiPlexer.taxiPlexer.exceptionToast(String.format(Farsi.Convert(TaxiPlexer.taxiPlexer.getResources().getString(R.string.xMilesAwayFromPickUp)), (String.format(Locale.US,"%.2f", (double) (distance / 1609))) + ""));
                                                        } else {
                                                               TaxiPlexer.taxiPlexer.exceptionToast(String.format(Farsi.Convert(TaxiPlexer.taxiPlexer.getResources().getString(R.string.xKiloMeterAwayFromPickUp)), (String.format(Locale.US,"%.2f", (double) (distance / 1000))) + ""));
                                                        }
                                                 }
                                          } else {
                                                 // Inside the allowed distance no warning is shown,
                                                 // and the pickup is reported at once.
                                                 TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "PICKEDUP");
                                          }
                                   } else if (selectedButton.getText().toString().equals(caller_context.getResources().getString(R.string.Decline))) {
                                          // The decline is sent as one caret-separated text: last
                                          // latitude, last longitude, manifest number and
                                          // REJECTED-P, with "0" for any coordinate not saved. It
                                          // sets no currentTrip, since only the manifest number is
                                          // sent.
                                          TaxiPlexer.taxiPlexer.serviceHandle.sendMessageToServer((prefs.getString("LastLatitude","0")) + "^" +
                                                                                                         (prefs.getString("LastLongitude","0")) + "^" +
                                                                                                         t.manifestNum + "^REJECTED-P", "SDHS", 33, 0, 10, 2);
                                          // The progress indicator is shown after the message is
                                          // queued; this method never hides it again.
                                          TaxiPlexer.taxiPlexer.handleShowProgress(Farsi.Convert(caller_context.getResources().getString(R.string.Processing)), true); 
                                   } else if (selectedButton.getText().toString().equals(caller_context.getString(R.string.Start_Break))) {
                                          TaxiPlexer.currentTrip = t;
                                          // The label is switched to End_Break before the report,
                                          // so the next tap on this row takes the end-break
                                          // branch.
                                          tripViewHolderItem.btnTripAction.setText(R.string.End_Break);
                                          TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "PICKEDUP");
                                          // Break status 2 is set here and reset to 0 when the
                                          // break ends; the shown code only writes these two
                                          // values.
                                          TaxiPlexer.break_status = 2;
                                   } else if (selectedButton.getText().toString().equals(caller_context.getString(R.string.End_Break))) {
                                          TaxiPlexer.currentTrip = t;
                                          TaxiPlexer.break_status = 0;
                                          // The button is hidden so the finished break cannot be
                                          // reported twice from this row.
                                          tripViewHolderItem.btnTripAction.setVisibility(View.GONE);
                                          TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "DROPPED");
                                   } else if (selectedButton.getText().toString().equals(caller_context.getString(R.string.start_shift))) {
                                          TaxiPlexer.currentTrip = t;
                                          // isDepart is true, so if the location check passes, the
                                          // button becomes "depart".
                                          checkLocation(t, tripViewHolderItem.btnTripAction, true, false);
                                   } else if (selectedButton.getText().toString().equals(caller_context.getString(R.string.depart))) {
                                          TaxiPlexer.currentTrip = t;
                                          // Unlike the other branches, no trip response is sent
                                          // here; the shuttle passenger dialog is shown instead.
                                          tripViewHolderItem.btnTripAction.setVisibility(View.GONE);
                                          TaxiPlexer.taxiPlexer.showShuttlePassengerDialog();
                                   } else if (selectedButton.getText().toString().equals(caller_context.getString(R.string.irt_depot))) {
                                          TaxiPlexer.currentTrip = t;
                                          // Relabelled to at_depot before reporting IRTPU, so the
                                          // next tap runs the depot location check.
                                          tripViewHolderItem.btnTripAction.setText(R.string.at_depot);
                                          TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "IRTPU");
                                   } else if (selectedButton.getText().toString().equals(caller_context.getString(R.string.at_depot))) {
                                          TaxiPlexer.currentTrip = t;
                                          // isDepart is false, so a passing check relabels the
                                          // button to end_shift.
                                          checkLocation(t, tripViewHolderItem.btnTripAction, false, false);
                                   } else if (selectedButton.getText().toString().equals(caller_context.getString(R.string.end_shift))) {
                                          TaxiPlexer.currentTrip = t;
                                          tripViewHolderItem.btnTripAction.setVisibility(View.GONE);
                                          TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "DROPPED");
                                   } else if (System.currentTimeMillis() - firstClickTime > 1000) {
                                          TaxiPlexer.currentTrip = t;
                                          // The proceed label is a configured string from
                                          // AVL_Service, not a resource, so it is compared as it
                                          // stands.
                                          if (selectedButton.getText().toString().equals(SDProceedToStopBtn_lbl)) {
                                                 TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "IRTPU");
                                          } else {
                                                 // Any other label goes through the at-location path:
                                                 // if the check passes, ATLOCATION is sent and the
                                                 // passenger dialog follows.
                                                 checkLocation(t, tripViewHolderItem.btnTripAction, false, true);
                                          }
                                   }
                                   // Updated after whichever branch ran, including the labelled
                                   // ones, so any tap restarts the one-second window for the
                                   // fallback branch.
                                   firstClickTime = System.currentTimeMillis();
                            }
                     });
                     // Tapping the row anywhere outside the button and icons makes its trip the
                     // current one and opens the trip detail screen.
                     tripViewHolderItem.itemView.setOnClickListener(view -> {
                            TaxiPlexer.currentTrip = t;
                            TaxiPlexer.taxiPlexer.OpenTripView();
                     });
                     // The holder itself is kept as the row's tag.
                     tripViewHolderItem.itemView.setTag(tripViewHolderItem);

                     // Rows are recycled, so every widget state that a later branch might change
                     // is first reset to a default here. Without this reset, a trip row could
                     // inherit a header's icons or a pink row's colours.
                     if (t != null) {
                            tripViewHolderItem.cicon.setVisibility(View.GONE);
                            tripViewHolderItem.navigateIcon.setVisibility(View.GONE);
                            tripViewHolderItem.mileage.setVisibility(View.GONE);
                            tripViewHolderItem.manID.setVisibility(View.VISIBLE);
                            tripViewHolderItem.trip_row.setBackgroundResource(R.drawable.list_item_background);
                            tripViewHolderItem.pickzone.setTextColor(caller_context.getResources().getColor(R.color.lightyellow));
                            tripViewHolderItem.dropzone.setTextColor(caller_context.getResources().getColor(R.color.lightyellow));
                            tripViewHolderItem.pickupTime.setTextColor(caller_context.getResources().getColor(R.color.cyan));
                            tripViewHolderItem.dropoffTime.setTextColor(caller_context.getResources().getColor(R.color.orange));
                            tripViewHolderItem.manID.setTextColor(caller_context.getResources().getColor(R.color.green));
                            tripViewHolderItem.customerName.setTextColor(caller_context.getResources().getColor(R.color.green));
                            tripViewHolderItem.mileage.setTextColor(t.nodeColor);
                            tripViewHolderItem.tripNum.setTextColor(Color.MAGENTA);

                            // Dropped trips show their passenger counts in dark grey; all other
                            // states show them in green.
                            if (t.state.equalsIgnoreCase("DROPPED")) {
                                   tripViewHolderItem.ambulatory.setTextColor(Color.DKGRAY);
                                   tripViewHolderItem.wheelchair.setTextColor(Color.DKGRAY);
                            } else {
                                   tripViewHolderItem.ambulatory.setTextColor(Color.GREEN);
                                   tripViewHolderItem.wheelchair.setTextColor(Color.GREEN);
                            }

                            // A "-" confirm number marks a separator row: every text is cleared
                            // and every part except the row itself is hidden.
                            if (t.ConfirmNumber.equalsIgnoreCase("-")) {
                                   // The row id is the parsed trip number, and the same parse
                                   // appears in every branch. A non-numeric trip number throws
                                   // here and ends the bind through the outer catch.
                                   tripViewHolderItem.itemView.setId(Integer.parseInt(t.tripNumber));
                                   tripViewHolderItem.tripNum.setText("");
                                   tripViewHolderItem.pickupTime.setText("");
                                   tripViewHolderItem.pickzone.setText("");
                                   tripViewHolderItem.sharedKey.setText("");
                                   tripViewHolderItem.dropoffTime.setText("");
                                   tripViewHolderItem.dropzone.setText("");
                                   tripViewHolderItem.mileage.setText("");
                                   tripViewHolderItem.ambulatory.setText("");
                                   tripViewHolderItem.wheelchair.setText("");
                                   tripViewHolderItem.customerName.setText("");
                                   tripViewHolderItem.ticon.setVisibility(View.GONE);
                                   tripViewHolderItem.manID.setVisibility(View.GONE);
                                   tripViewHolderItem.customerName.setVisibility(View.GONE);
                                   tripViewHolderItem.tripNum.setVisibility(View.GONE);
                                   tripViewHolderItem.sharedKey.setVisibility(View.GONE);
                                   tripViewHolderItem.pickupTime.setVisibility(View.GONE);
                                   tripViewHolderItem.dropoffTime.setVisibility(View.GONE);
                                   tripViewHolderItem.ll_pickdrop_zones.setVisibility(View.GONE);
                                   tripViewHolderItem.ll_pssngr_count.setVisibility(View.GONE);
                                   tripViewHolderItem.mileage.setVisibility(View.GONE);
                                   tripViewHolderItem.cicon.setVisibility(View.GONE);
                                   tripViewHolderItem.navigateIcon.setVisibility(View.GONE);
                                   tripViewHolderItem.btnTripAction.setVisibility(View.GONE);
                                   if (caller_context instanceof TaxiPlexer) {
                                          // The node colour is applied only when the adapter
                                          // belongs to the TaxiPlexer screen; in other contexts
                                          // the background keeps whatever it had.
                                          tripViewHolderItem.itemView.setBackgroundColor(t.nodeColor);
                                   }
                            } else if (t.ConfirmNumber.equalsIgnoreCase("MSR")) {
                                   tripViewHolderItem.itemView.setId(Integer.parseInt(t.tripNumber));
                                   tripViewHolderItem.ticon.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.manID.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.customerName.setVisibility(View.GONE);
                                   tripViewHolderItem.tripNum.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.sharedKey.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.pickupTime.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.dropoffTime.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.dropzone.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.ll_pickdrop_zones.setVisibility(View.VISIBLE);

                                   // SharedKey "B" or "D" headers count stations instead of trips
                                   // and hide the passenger counts. The station line itself is
                                   // shown only when SDShowNumBusStationsMft is set.
                                   if (t.SharedKey.equals("B") || t.SharedKey.equals("D")) {
                                          tripViewHolderItem.mileage.setVisibility(View.GONE);
                                          tripViewHolderItem.ll_pssngr_count.setVisibility(View.GONE);
                                          tripViewHolderItem.tripNum.setText(String.format(Locale.US,"%d stations", t.PUStopNumber));
                                          tripViewHolderItem.ll_tripnum_sharedkey.setVisibility(AVL_Service.SDShowNumBusStationsMft ? View.VISIBLE : View.GONE);
                                          // A layout weight of 3 instead of 2 gives the mileage
                                          // frame a larger share of the row's width when the other
                                          // columns are hidden.
                                          tripViewHolderItem.fl_mileage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
                                   } else {
                                          tripViewHolderItem.mileage.setVisibility(View.VISIBLE);
                                          tripViewHolderItem.ll_pssngr_count.setVisibility(View.VISIBLE);
                                          tripViewHolderItem.ll_tripnum_sharedkey.setVisibility(View.VISIBLE);
                                          // PUStopNumber holds the header's count, which
                                          // updateMSRCount refreshes; for example, 4 shows as "4
                                          // trip(s)".
                                          tripViewHolderItem.tripNum.setText(String.format(Locale.US,"%d trip(s)", t.PUStopNumber));
                                          tripViewHolderItem.fl_mileage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
                                   }
                                   // Whichever branch ran above, the mileage view ends hidden for
                                   // header rows.
                                   tripViewHolderItem.mileage.setVisibility(View.GONE);
                                   if (t.allowReject) {// show the decline button in place of the collapse icon
                                          tripViewHolderItem.cicon.setVisibility(View.GONE);
                                          tripViewHolderItem.navigateIcon.setVisibility(View.GONE);
                                          tripViewHolderItem.btnTripAction.setVisibility(View.VISIBLE);
                                          tripViewHolderItem.btnTripAction.setText(R.string.Decline);
                                          tripViewHolderItem.btnTripAction.setBackgroundResource(R.drawable.button_red);
                                   } else{
                                          tripViewHolderItem.btnTripAction.setVisibility(View.GONE);
                                          // The navigation icon appears only when trips are split
                                          // into pickup and drop-off nodes; the collapse icon
                                          // always appears on headers that cannot be declined.
                                          if (TaxiPlexer.splitTripsAsNodes) {
                                                 tripViewHolderItem.navigateIcon.setVisibility(View.VISIBLE);
                                          }
                                          tripViewHolderItem.cicon.setVisibility(View.VISIBLE);
                                   }
                                   String dist = "";
                                   if (SDUnitOfDistance.equalsIgnoreCase("Mile")) {
                                          // With the Urdu app language, the unit string is used
                                          // exactly as stored; every other language passes it
                                          // through Farsi.Convert first.
                                          if (prefs.getString("AppLanguage", "").equalsIgnoreCase("ur")) {
                                                 dist = String.format(Locale.US,"%.2f%s", t.estimated_Distance, caller_context.getResources().getString(R.string.miles));
                                          } else {
                                                 dist = String.format(Locale.US,"%.2f%s", t.estimated_Distance, Farsi.Convert(caller_context.getResources().getString(R.string.miles)));
                                          }
                                   } else {
                                          double km;
                                          try {
                                                 // The stored estimate is treated as miles and
                                                 // converted to kilometres, rounded to two decimals.
                                                 // For example, 10.0 × 1.60934 = 16.0934, then
                                                 // 1609.34 rounds to 1609, giving 16.09.
                                                 km = Math.round((t.estimated_Distance * 1.60934) * 100.0) / 100.0;
                                          } catch (NumberFormatException e) {
                                                 km = 0.0;
                                          }
                                          if (prefs.getString("AppLanguage", "").equalsIgnoreCase("ur")) {
                                                 dist = String.format(Locale.US,"%.2f%s", km, caller_context.getResources().getString(R.string.km));
                                          } else {
                                                 dist = String.format(Locale.US,"%.2f%s", km, Farsi.Convert(caller_context.getResources().getString(R.string.km)));
                                          }
                                   }
                                   tripViewHolderItem.manID.setText(t.manifestNum);
                                   // On headers, the sharedKey view shows the manifest distance
                                   // instead of the shared or single tag used on trip rows.
                                   tripViewHolderItem.sharedKey.setText(dist);
                                   tripViewHolderItem.sharedKey.setTextColor(Color.MAGENTA);
                                   // Header times are formatted directly, without the
                                   // baseline-date check that trip rows use, so an unset time
                                   // still shows its formatted value.
                                   tripViewHolderItem.pickupTime.setText(String.format(Locale.US,"%s", HH_mm_Formatter.format(t.SchPUReqTime)));
                                   tripViewHolderItem.dropoffTime.setText(String.format(Locale.US,"%s", HH_mm_Formatter.format(t.SchDOAptTime)));
                                   tripViewHolderItem.pickzone.setText(t.PUzone);
                                   tripViewHolderItem.pickzone.setTextColor(Color.rgb(255, 249, 191));
                                   tripViewHolderItem.dropzone.setTextColor(Color.rgb(255, 249, 191));
                                   tripViewHolderItem.dropzone.setText(t.DOzone);
                                   // Bus and "D" headers label the counts "PU:" and "DO:", and
                                   // other headers use "A:" and "W:". For example, an ambulatory
                                   // count of "3" reads "A: 3".
                                   tripViewHolderItem.ambulatory.setText(String.format("%s%s", ((t.SharedKey.equals("B") || t.SharedKey.equals("D")) ? "PU: " : "A: "), t.ambulatoryPassengerCount));
                                   tripViewHolderItem.ambulatory.setTextColor(Color.GREEN);
                                   tripViewHolderItem.wheelchair.setText(String.format("%s%s", ((t.SharedKey.equals("B") || t.SharedKey.equals("D"))? "DO: " : "W: "), t.wheelchairPassengerCount));
                                   tripViewHolderItem.wheelchair.setTextColor(Color.GREEN);

                                   // States not listed here leave the icon from the row's previous
                                   // binding.
                                   if (t.state.equalsIgnoreCase("ACCEPTED")) {
                                          tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context, R.drawable.waiting));
                                   } else if (t.state.equalsIgnoreCase("IRTPU")) {
                                          tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context, R.drawable.irtpu));
                                   } else if (t.state.equalsIgnoreCase("ATLOCATION")) {
                                          tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context, R.drawable.atlocation));
                                   } else if (t.state.equalsIgnoreCase("PICKEDUP")) {
                                          tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context, R.drawable.roadtrip));
                                   } else if (t.state.equalsIgnoreCase("DROPPED")) {
                                          // On headers, a pay status above 1 counts as settled;
                                          // trip rows further down use "not equal to 2" instead.
                                          if (t.TripPayStatus > 1) {
                                                 tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context, R.drawable.icondone));
                                          } else {
                                                 tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.ic_payment));
                                          }
                                   }
                                   // Boolean.TRUE.equals treats a missing key or a null value as
                                   // collapsed, so it never throws on an unknown manifest.
                                   if (Boolean.TRUE.equals(MFView.get(t.manifestNum))) {
                                          tripViewHolderItem.cicon.setImageResource(R.drawable.remove_icon);
                                   } else {
                                          tripViewHolderItem.cicon.setImageResource(R.drawable.add_icon);
                                   }
                                   // Opaque black, so header rows never keep a separator's node
                                   // colour after recycling.
                                   tripViewHolderItem.itemView.setBackgroundColor(0xFF000000);
                            } else {
                                   // Ordinary trip or node rows show the confirm number where
                                   // headers show the trip count.
                                   tripViewHolderItem.itemView.setId(Integer.parseInt(t.tripNumber));
                                   tripViewHolderItem.tripNum.setText(t.ConfirmNumber);
                                   tripViewHolderItem.ticon.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.manID.setVisibility(View.GONE);
                                   tripViewHolderItem.customerName.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.tripNum.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.sharedKey.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.pickupTime.setVisibility(View.VISIBLE);
                                   tripViewHolderItem.cicon.setVisibility(View.GONE);
                                   // The action button starts hidden here; only the state-specific
                                   // blocks further down make it visible again.
                                   tripViewHolderItem.btnTripAction.setVisibility(View.GONE);
                                   tripViewHolderItem.navigateIcon.setVisibility(View.GONE);
                                   tripViewHolderItem.itemView.setBackgroundColor(0xFF000000);
                                   // Bus trips ("B") show only the name, pickup time and the
                                   // action area; the zone, count and distance lines are hidden.
                                   if (t.SharedKey.equals("B")) {
                                          tripViewHolderItem.ll_tripnum_sharedkey.setVisibility(View.GONE);
                                          tripViewHolderItem.dropoffTime.setVisibility(View.GONE);
                                          tripViewHolderItem.ll_pssngr_count.setVisibility(View.GONE);
                                          tripViewHolderItem.mileage.setVisibility(View.GONE);
                                          tripViewHolderItem.ll_pickdrop_zones.setVisibility(View.GONE);
                                          tripViewHolderItem.fl_mileage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
                                   } else {
                                          tripViewHolderItem.ll_tripnum_sharedkey.setVisibility(View.VISIBLE);
                                          tripViewHolderItem.ll_pickdrop_zones.setVisibility(View.VISIBLE);
                                          tripViewHolderItem.dropoffTime.setVisibility(View.VISIBLE);
                                          tripViewHolderItem.fl_mileage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
                                          // The drop zone is INVISIBLE rather than GONE, so it
                                          // keeps its space and the row's layout does not shift.
                                          // It is hidden only while SDShowDropAddress is off and
                                          // the trip is not yet picked up or dropped.
                                          if (!SDShowDropAddress && (!t.state.equals("PICKEDUP") && !t.state.equals("DROPPED"))) {
                                                 tripViewHolderItem.dropzone.setVisibility(View.INVISIBLE);
                                          } else {
                                                 tripViewHolderItem.dropzone.setVisibility(View.VISIBLE);
                                          }
                                          // Cancelled and no-show trips hide distance and
                                          // passenger counts, since nothing was travelled.
                                          if (t.state.equals("CANCELLED") || t.state.equals("NOSHOW")) {
                                                 tripViewHolderItem.mileage.setVisibility(View.GONE);
                                                 tripViewHolderItem.ll_pssngr_count.setVisibility(View.GONE);
                                          } else {
                                                 tripViewHolderItem.mileage.setVisibility(View.VISIBLE);
                                                 tripViewHolderItem.ll_pssngr_count.setVisibility(View.VISIBLE);
                                          }
                                   }
                                   // A callType ending in "A" gets a pink background and black
                                   // text. Later lines in this branch repaint the times, zones,
                                   // mileage and passenger counts, so of these only the manifest
                                   // and customer-name views keep the black colour.
                                   if (t.callType.endsWith("A")) {
                                          tripViewHolderItem.trip_row.setBackgroundResource(R.drawable.list_item_background_pink);
                                          tripViewHolderItem.pickzone.setTextColor(caller_context.getResources().getColor(R.color.black));
                                          tripViewHolderItem.dropzone.setTextColor(caller_context.getResources().getColor(R.color.black));
                                          tripViewHolderItem.pickupTime.setTextColor(caller_context.getResources().getColor(R.color.black));
                                          tripViewHolderItem.dropoffTime.setTextColor(caller_context.getResources().getColor(R.color.black));
                                          tripViewHolderItem.manID.setTextColor(caller_context.getResources().getColor(R.color.black));
                                          tripViewHolderItem.customerName.setTextColor(caller_context.getResources().getColor(R.color.black));
                                          tripViewHolderItem.mileage.setTextColor(caller_context.getResources().getColor(R.color.black));
                                          tripViewHolderItem.ambulatory.setTextColor(caller_context.getResources().getColor(R.color.black));
                                          tripViewHolderItem.wheelchair.setTextColor(caller_context.getResources().getColor(R.color.black));
                                   } else if (t.callType.endsWith("B") || t.callType.trim().equalsIgnoreCase("O-DS") || t.callType.trim().equalsIgnoreCase("O-DE")) {
                                          tripViewHolderItem.ll_tripnum_sharedkey.setVisibility(View.GONE);
                                          tripViewHolderItem.ll_pssngr_count.setVisibility(View.GONE);
                                          tripViewHolderItem.mileage.setVisibility(View.GONE);
                                          tripViewHolderItem.ll_pickdrop_zones.setVisibility(View.GONE);
                                          tripViewHolderItem.fl_mileage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3));
                                   }
                                   tripViewHolderItem.pickupTime.setTextColor(ContextCompat.getColor(caller_context,R.color.cyan));
                                   tripViewHolderItem.dropoffTime.setTextColor(ContextCompat.getColor(caller_context,R.color.orange));
                                   tripViewHolderItem.pickzone.setTextColor(Color.rgb(255,249,191));
                                   tripViewHolderItem.dropzone.setTextColor(Color.rgb(255,249,191));
                                   // Shows "Single-" when SharedKey is "0" and "Shared-" for any
                                   // other value, followed by the call type; for example, "0" with
                                   // call type "A1" gives "Single-A1".
                                   tripViewHolderItem.sharedKey.setText(String.format("%s-%s", (t.SharedKey.equalsIgnoreCase("0") ? "Single" : "Shared"), t.callType));
                                   if (t.SharedKey.equalsIgnoreCase("0")) {
                                          tripViewHolderItem.sharedKey.setTextColor(Color.YELLOW);
                                   } else {
                                          tripViewHolderItem.sharedKey.setTextColor(Color.MAGENTA);
                                   }
                                   // Placeholder text, replaced below for PU, DO and combined
                                   // nodes.
                                   tripViewHolderItem.mileage.setText("\n ");
                                   tripViewHolderItem.mileage.setTextColor(t.nodeColor);
                                   String distance = "";
                                   if (SDUnitOfDistance.equalsIgnoreCase("Mile")) {
                                          // Dropped trips show the charged distance and all others
                                          // the estimate; for example, an estimate of 2.5 shows as
                                          // "2.50mi".
                                          distance = (t.state.equalsIgnoreCase("DROPPED") ? String.format(Locale.US,"%.2f", t.charged_Distance) : String.format(Locale.US,"%.2f", t.estimated_Distance)) + "mi";
                                   } else {
                                          double km;
                                          try {
                                                 // The same miles-to-kilometre conversion as on
                                                 // headers, applied to charged or estimated distance
                                                 // depending on state; for example, 2.5 becomes
                                                 // 4.02335, then 402.335 rounds to 402, giving
                                                 // 4.02km.
                                                 km = Math.round(((t.state.equalsIgnoreCase("DROPPED") ? t.charged_Distance:t.estimated_Distance) * 1.60934) * 100.0) / 100.0;
                                          } catch (NumberFormatException e) {
                                                 km = 0.0;
                                          }
                                          distance = (String.format(Locale.US,"%.2f", km) + "km");
                                   }
                                   // first line of the row: customer name with address, customer name only, or blank
                                   if (SDTripListFirstLine == 2) {
                                          // A client name containing "Flagger" is shown as "Flag".
                                          // Only the part of the address before the first comma is
                                          // used, so "12 Main St, Town" becomes "12 Main St".
                                          String customerNameString = t.clientName.contains("Flagger") ? "Flag" : t.clientName;
                                          customerNameString = customerNameString + " - " + (t.PUaddress.split(","))[0];
                                          // The drop address replaces the pickup address once the
                                          // passenger is on board. An explicit PU or DO node type
                                          // then overrides this choice, because the node checks
                                          // run afterwards.
                                          if (t.state.equalsIgnoreCase("PICKEDUP") || t.state.equalsIgnoreCase("DROPPED")) {
                                                 customerNameString = t.clientName.contains("Flagger") ? "Flag" : t.clientName;
                                                 customerNameString = customerNameString + " - " + (t.DOaddress.split(","))[0];
                                          }
                                          if (t.nodeType.equals("PU")) {
                                                 customerNameString = t.clientName.contains("Flagger") ? "Flag" : t.clientName;
                                                 customerNameString = customerNameString + " - " + (t.PUaddress.split(","))[0];
                                          } else if (t.nodeType.equals("DO")) {
                                                 customerNameString = t.clientName.contains("Flagger") ? "Flag" : t.clientName;
                                                 customerNameString = customerNameString + " - " + (t.DOaddress.split(","))[0];
                                          }
                                          tripViewHolderItem.customerName.setText(customerNameString);
                                   } else if (SDTripListFirstLine == 1) {
                                          String cn = t.clientName.contains("Flagger") ? "Flag" : t.clientName;
                                          tripViewHolderItem.customerName.setText(cn);
                                   } else if (SDTripListFirstLine == 0) {
                                          String cn = "";
                                          tripViewHolderItem.customerName.setText(cn);
                                   }
                                   // On a pickup node, the pickupTime view shows the scheduled
                                   // pickup and the dropoffTime view shows the actual pickup. Each
                                   // appears only if it is after the baseline date and either
                                   // SDHidePUDateTime is off or the trip is a timed call.
                                   if (t.nodeType.equalsIgnoreCase("PU")) {
                                          if (t.bWillCallRequest) {
                                                 tripViewHolderItem.pickupTime.setText(Farsi.Convert(caller_context.getResources().getString(R.string.Will_Call)));
                                          } else if (t.SchPUReqTime.compareTo(default_date) > 0
                                                     && (!SDHidePUDateTime || t.isTimeCall))
                                                 tripViewHolderItem.pickupTime.setText(HHmm_d_Formatter.format(t.SchPUReqTime));
                                          else
                                                 tripViewHolderItem.pickupTime.setText("");

                                          if (t.ActualPickTime.compareTo(default_date) > 0
                                              && (!SDHidePUDateTime || t.isTimeCall))
                                                 tripViewHolderItem.dropoffTime.setText(HHmm_d_Formatter.format(t.ActualPickTime));
                                          else
                                                 tripViewHolderItem.dropoffTime.setText("");

                                          tripViewHolderItem.pickzone.setText(t.PUzone);
                                          // Pickup nodes show an arrow in place of the drop zone,
                                          // and drop-off nodes show the reverse, so each node row
                                          // shows only its own end of the trip.
                                          tripViewHolderItem.dropzone.setText("↓");
                                          tripViewHolderItem.mileage.setText(t.nodeType);

                                   } else if (t.nodeType.equalsIgnoreCase("DO")) {
                                          if (t.bWillCallRequest) {
                                                 // A DO will-call writes into pickupTime, like the
                                                 // scheduled drop-off time it stands in for.
                                                 tripViewHolderItem.pickupTime.setText(Farsi.Convert(caller_context.getResources().getString(R.string.Will_Call)));
                                          } else if (t.SchDOAptTime.compareTo(default_date) > 0
                                                     && (!SDHidePUDateTime || t.isTimeCall))
                                                 tripViewHolderItem.pickupTime.setText(HHmm_d_Formatter.format(t.SchDOAptTime));
                                          else
                                                 tripViewHolderItem.pickupTime.setText("");

                                          // On a drop-off node, the second time slot shows the
                                          // actual drop time, under the same baseline and
                                          // hide-time rules as pickup nodes.
                                          if (t.ActualDropTime.compareTo(default_date) > 0
                                              && (!SDHidePUDateTime || t.isTimeCall))
                                                 tripViewHolderItem.dropoffTime.setText(HHmm_d_Formatter.format(t.ActualDropTime));
                                          else
                                                 tripViewHolderItem.dropoffTime.setText("");

                                          tripViewHolderItem.dropzone.setText(t.DOzone);
                                          tripViewHolderItem.pickzone.setText("↑");
                                          // Only drop-off nodes add the trip distance under the
                                          // node type; for example, "DO" followed by "2.50mi" on
                                          // the next line.
                                          tripViewHolderItem.mileage.setText(t.nodeType + "\n" + distance);
                                   } else if (t.nodeType.equalsIgnoreCase("PU\nDO")) {
                                          if (t.state.equalsIgnoreCase("PICKEDUP") || t.state.equalsIgnoreCase("DROPPED")) {
                                                 if (t.ActualPickTime.compareTo(default_date) > 0)
                                                        tripViewHolderItem.pickupTime.setText(t.SharedKey.equals("B") ? HHmm_EEE_d_Formatter.format(t.ActualPickTime) : HHmm_d_Formatter.format(t.ActualPickTime));
                                                 else
                                                        tripViewHolderItem.pickupTime.setText("");
                                                 // An actual drop time is shown only once the trip is
                                                 // dropped. Before that, the scheduled drop time is
                                                 // shown, under the hide-time rule.
                                                 if (t.ActualDropTime.compareTo(default_date) > 0 && t.state.equalsIgnoreCase("DROPPED"))
                                                        tripViewHolderItem.dropoffTime.setText(HHmm_d_Formatter.format(t.ActualDropTime));
                                                 else if (t.SchDOAptTime.compareTo(default_date) > 0
                                                          && (!SDHidePUDateTime || t.isTimeCall))
                                                        tripViewHolderItem.dropoffTime.setText(HHmm_d_Formatter.format(t.SchDOAptTime));
                                                 else
                                                        tripViewHolderItem.dropoffTime.setText("");
                                          } else {
                                                 if (t.bWillCallRequest) {
                                                        tripViewHolderItem.pickupTime.setText(Farsi.Convert(caller_context.getResources().getString(R.string.Will_Call)));
                                                 } else if (t.SchPUReqTime.compareTo(default_date) > 0
                                                            && (!SDHidePUDateTime || t.isTimeCall))
                                                        tripViewHolderItem.pickupTime.setText(t.SharedKey.equals("B") ? HHmm_EEE_d_Formatter.format(t.SchPUReqTime) : HHmm_d_Formatter.format(t.SchPUReqTime));
                                                 else
                                                        tripViewHolderItem.pickupTime.setText("");
                                                 if (t.SchDOAptTime.compareTo(default_date) > 0
                                                     && (!SDHidePUDateTime || t.isTimeCall))
                                                        tripViewHolderItem.dropoffTime.setText(t.SharedKey.equals("B") ? HHmm_EEE_d_Formatter.format(t.SchDOAptTime) : HHmm_d_Formatter.format(t.SchDOAptTime));
                                                 else
                                                        tripViewHolderItem.dropoffTime.setText("");
                                          }
                                          tripViewHolderItem.pickzone.setText(t.PUzone);
                                          tripViewHolderItem.dropzone.setText(t.DOzone);
                                          tripViewHolderItem.mileage.setText(t.nodeType);
                                   }
                                   // These labels test only for "B", unlike the header rows, which
                                   // also include "D"; "D" trip rows therefore read "A:" and "W:".
                                   tripViewHolderItem.ambulatory.setText(String.format("%s%s", ((t.SharedKey.equals("B")) ? "PU: " : "A: "), t.ambulatoryPassengerCount));
                                   tripViewHolderItem.ambulatory.setTextColor(Color.GREEN);
                                   tripViewHolderItem.wheelchair.setText(String.format("%s%s", ((t.SharedKey.equals("B")) ? "DO: " : "W: "), t.wheelchairPassengerCount));
                                   tripViewHolderItem.wheelchair.setTextColor(Color.GREEN);
                                   // Each state sets its own icon and, for breaks, bus or shuttle
                                   // stops, and shift calls, an action button whose label the
                                   // click listener reads. For ACCEPTED, the label is chosen in
                                   // this order: pickup for "D", Start_Break for break calls,
                                   // start_shift for O-DS, irt_depot for O-DE, and otherwise the
                                   // configured proceed-to-stop label.
                                   if (t.state.equalsIgnoreCase("ACCEPTED")) {
                                          tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.waiting));
                                          if (t.callType.endsWith("B")
                                              || t.SharedKey.equals("B")
                                              || (t.SharedKey.equals("D") && t.nodeType.equalsIgnoreCase("PU"))
                                              || t.callType.trim().equalsIgnoreCase("O-DS") || t.callType.trim().equalsIgnoreCase("O-DE")) {
                                                 tripViewHolderItem.mileage.setVisibility(View.GONE);
                                                 tripViewHolderItem.btnTripAction.setVisibility(View.VISIBLE);
                                                 tripViewHolderItem.btnTripAction.setBackgroundResource(R.drawable.button_silver);
                                                 // The same dimension is used for all four padding
                                                 // sides, cast to whole pixels.
                                                 tripViewHolderItem.btnTripAction.setPadding((int)caller_context.getResources().getDimension(_5ssp), (int) caller_context.getResources().getDimension(_5ssp), (int) caller_context.getResources().getDimension(_5ssp), (int)caller_context.getResources().getDimension(_5ssp));
                                                 tripViewHolderItem.btnTripAction.setGravity(Gravity.CENTER_VERTICAL);
                                                 tripViewHolderItem.btnTripAction.setText(t.SharedKey.equals("D") ? caller_context.getString(R.string.pickup) : (t.callType.endsWith("B") ? caller_context.getString(R.string.Start_Break): (t.callType.trim().equalsIgnoreCase("O-DS") ? caller_context.getString(R.string.start_shift): (t.callType.trim().equalsIgnoreCase("O-DE") ? caller_context.getString(R.string.irt_depot) : SDProceedToStopBtn_lbl))));
                                          }
                                   } else if (t.state.equalsIgnoreCase("IRTPU")) {
                                          tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.irtpu));
                                          // In IRTPU, O-DS is not listed, so a start-shift call
                                          // shows no button in this state. Labels are pickup for
                                          // "D", Start_Break for breaks, at_depot for O-DE, and
                                          // AtLocation otherwise.
                                          if (t.callType.endsWith("B") || t.SharedKey.equals("B")  || (t.SharedKey.equals("D") && t.nodeType.equalsIgnoreCase("PU")) || t.callType.trim().equalsIgnoreCase("O-DE")) {
                                                 tripViewHolderItem.mileage.setVisibility(View.GONE);
                                                 tripViewHolderItem.btnTripAction.setVisibility(View.VISIBLE);
                                                 tripViewHolderItem.btnTripAction.setBackgroundResource(R.drawable.button_green);
                                                 tripViewHolderItem.btnTripAction.setPadding((int)caller_context.getResources().getDimension(_5ssp), (int)caller_context.getResources().getDimension(_5ssp), (int)caller_context.getResources().getDimension(_5ssp), (int)caller_context.getResources().getDimension(_5ssp));
                                                 tripViewHolderItem.btnTripAction.setGravity(Gravity.CENTER_VERTICAL);
                                                 tripViewHolderItem.btnTripAction.setText(t.SharedKey.equals("D") ? caller_context.getString(R.string.pickup) : (t.callType.endsWith("B") ? caller_context.getString(R.string.Start_Break)  : (t.callType.trim().equalsIgnoreCase("O-DE") ? caller_context.getString(R.string.at_depot) : caller_context.getString(R.string.AtLocation))));
                                          }
                                   } else if (t.state.equalsIgnoreCase("ATLOCATION")) {
                                          tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.atlocation));
                                          // At location, only "D" pickup nodes, bus trips and
                                          // breaks get a button; the others show the icon only.
                                          // The label is pickup, Start_Break or Depart.
                                          if (t.callType.endsWith("B") || t.SharedKey.equals("B") || (t.SharedKey.equals("D") && t.nodeType.equalsIgnoreCase("PU"))) {
                                                 tripViewHolderItem.mileage.setVisibility(View.GONE);
                                                 tripViewHolderItem.btnTripAction.setVisibility(View.VISIBLE);
                                                 tripViewHolderItem.btnTripAction.setBackgroundResource(R.drawable.button_green);
                                                 tripViewHolderItem.btnTripAction.setPadding((int)caller_context.getResources().getDimension(_5ssp), (int)caller_context.getResources().getDimension(_5ssp), (int)caller_context.getResources().getDimension(_5ssp), (int)caller_context.getResources().getDimension(_5ssp));
                                                 tripViewHolderItem.btnTripAction.setGravity(Gravity.CENTER_VERTICAL);
                                                 tripViewHolderItem.btnTripAction.setText(t.SharedKey.equals("D") ? caller_context.getString(R.string.pickup) : (t.callType.endsWith("B") ? caller_context.getString(R.string.Start_Break) : caller_context.getString(R.string.Depart)));
                                          }
                                   } else if (t.state.equalsIgnoreCase("PICKEDUP")) {
                                          // After pickup, only break and shift calls show a
                                          // button: depart for O-DS, end_shift for O-DE, and
                                          // End_Break for breaks.
                                          if (t.callType.endsWith("B") || t.callType.trim().equalsIgnoreCase("O-DS") || t.callType.trim().equalsIgnoreCase("O-DE")) {
                                                 tripViewHolderItem.btnTripAction.setVisibility(View.VISIBLE);
                                                 tripViewHolderItem.btnTripAction.setText(t.callType.trim().equalsIgnoreCase("O-DS") ? R.string.depart : (t.callType.trim().equalsIgnoreCase("O-DE") ? R.string.end_shift :R.string.End_Break));
                                          }
                                          // A picked-up trip's pickup node is already done, so it
                                          // shows the done icon, while the other node types show
                                          // the on-road icon.
                                          if (t.nodeType.equalsIgnoreCase("PU")) {
                                                 tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.icondone));
                                          } else {
                                                 tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.roadtrip));
                                          }
                                   } else if (t.state.equalsIgnoreCase("NOSHOW")) {
                                          tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.noshow));
                                   } else if (t.state.equalsIgnoreCase("NOSHOWREQ")) {
                                          tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.noshowreq));
                                   } else if (t.state.equalsIgnoreCase("CANCELLED") || t.state.equalsIgnoreCase("REJECTED")) {
                                          tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.iconcancel));
                                   } else if (t.state.equalsIgnoreCase("CALLOUT")) {
                                          tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.iconcallout));
                                   } else if (t.state.equalsIgnoreCase("DROPPED")) {
                                          // Payment is still shown as due unless the pay status is
                                          // exactly 2; pickup nodes always show done, because
                                          // payment belongs to the drop-off.
                                          if (t.TripPayStatus != 2 && !t.nodeType.equalsIgnoreCase("PU")) {
                                                 tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.ic_payment));
                                          } else {
                                                 tripViewHolderItem.ticon.setImageDrawable(ContextCompat.getDrawable(caller_context,R.drawable.icondone));
                                          }
                                          // Dropped rows dim all their texts to dark grey,
                                          // overriding the colours set earlier in this bind.
                                          tripViewHolderItem.tripNum.setTextColor(Color.DKGRAY);
                                          tripViewHolderItem.sharedKey.setTextColor(Color.DKGRAY);
                                          tripViewHolderItem.pickupTime.setTextColor(Color.DKGRAY);
                                          tripViewHolderItem.dropoffTime.setTextColor(Color.DKGRAY);
                                          tripViewHolderItem.pickzone.setTextColor(Color.DKGRAY);
                                          tripViewHolderItem.dropzone.setTextColor(Color.DKGRAY);
                                          tripViewHolderItem.ambulatory.setTextColor(Color.DKGRAY);
                                          tripViewHolderItem.wheelchair.setTextColor(Color.DKGRAY);
                                          if (t.nodeType.equalsIgnoreCase("PU"))
                                                 tripViewHolderItem.mileage.setText(t.nodeType);
                                          else
                                                 tripViewHolderItem.mileage.setText(((t.SharedKey.equals("B") || t.SharedKey.equals("D")) ? "" : distance));
                                   }
                            }
                     }
              } catch (Exception ex) {
                     // The error is only printed; the row is left with whatever this bind had set
                     // before the exception.
                     ex.printStackTrace();
              }
       }
      
       /**
        * Runs a location-gated action for the current trip, comparing the driver's last saved
        * position with the trip's pickup point. Inside the allowed distance, it reports ATLOCATION
        * and opens the passenger dialog when isPerformAtLocation is set, and otherwise calls
        * performPickUp. When too far away, the fourth character of NotAllowActionIfAway decides
        * whether the action may still go ahead, and the fourth character of
        * MessageTypeIfActionNotAllowed picks a dialog or a toast.
        */
       private void checkLocation(TaxiPlexer.Trip t, Button btnTripAction, boolean isDepart, boolean isPerformAtLocation) {
              try {
                     // The result is narrowed to float before widening back to double, so it keeps
                     // only float precision. Missing prefs default to "0", as in the pickup
                     // branch.
                     double distance = (float) DistanceCalculator.CalculateDistance(Double.valueOf(prefs.getString("LastLatitude", "0")), Double.valueOf(prefs.getString("LastLongitude", "0")), Double.valueOf(t.PUlat), Double.valueOf(t.PUlong));
                     if (distance < AllowablePickupDropoffDistance) {
                            if (isPerformAtLocation) {
                                   TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "ATLOCATION");
                                   TaxiPlexer.taxiPlexer.showShuttlePassengerDialog();
                            } else {
                                   performPickUp(btnTripAction, isDepart);
                            }
                     } else {
                            // A '0' at this flag position allows the action even when away. Either
                            // flag string shorter than four characters throws from charAt, which
                            // the catch below prints, and no action is taken.
                            if (NotAllowActionIfAway.charAt(3) == '0') {
                                   if (MessageTypeIfActionNotAllowed.charAt(3) == '1') {
                                          // Confirmation dialog: Yes runs the same action as the
                                          // in-range case, and No has no listener, so it only
                                          // closes the dialog.
                                          AlertDialog.Builder builder = new AlertDialog.Builder(caller_context, R.style.AlertDialog);
                                          builder.setIcon(android.R.drawable.ic_dialog_alert)
                                                 .setTitle(Farsi.Convert(caller_context.getResources().getString(R.string.AtLocationConfirmation)))
                                                 .setMessage(SDUnitOfDistance.equalsIgnoreCase("Mile") ? String.format(Farsi.Convert(caller_context.getResources().getString(R.string.MilesAwayFromLocation)), (String.format(Locale.US,"%.2f", (double) (distance / 1609))) + "") : String.format(Farsi.Convert(caller_context.getResources().getString(R.string.KmsAwayFromLocation)), (String.format(Locale.US,"%.2f", (double) (distance / 1000))) + ""))
                                                 .setPositiveButton(Farsi.Convert(caller_context.getResources().getString(R.string.Yes)), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                               if (isPerformAtLocation) {
                                                                      TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "ATLOCATION");
                                                                      TaxiPlexer.taxiPlexer.showShuttlePassengerDialog();
                                                               } else {
                                                                      performPickUp(btnTripAction, isDepart);
                                                               }
                                                        }
                                                 }).setNegativeButton(Farsi.Convert(caller_context.getResources().getString(R.string.No)), null);
                                          // The dialog is shown before dialogFontSize is applied
                                          // to it.
                                          AlertDialog alertDialog = builder.create();
                                          alertDialog.show();
                                          TaxiPlexer.taxiPlexer.dialogFontSize(alertDialog);
                                   } else {
                                          // Toast mode warns about the distance and then carries
                                          // out the action anyway.
                                          TaxiPlexer.taxiPlexer.exceptionToast(SDUnitOfDistance.equalsIgnoreCase("Mile") ? String.format(Farsi.Convert(caller_context.getResources().getString(R.string.NotAtLocationMiles)), (String.format(Locale.US,"%.2f", (double) (distance / 1609))) + "") : String.format(Farsi.Convert(caller_context.getResources().getString(R.string.NotAtLocationKms)), (String.format(Locale.US,"%.2f", (double) (distance / 1000))) + ""));
                                          if (isPerformAtLocation) {
                                                 TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "ATLOCATION");
                                                 TaxiPlexer.taxiPlexer.showShuttlePassengerDialog();
                                          } else {
                                                 performPickUp(btnTripAction, isDepart);
                                          }
                                   }
                            } else if (MessageTypeIfActionNotAllowed.charAt(3) == '1') {
                                   // Blocked with a dialog that has a single OK button and no
                                   // action.
                                   AlertDialog alertDialog = new AlertDialog.Builder(caller_context, R.style.AlertDialog)
                                          .setIcon(android.R.drawable.ic_dialog_alert)
                                          .setTitle(Farsi.Convert(caller_context.getResources().getString(R.string.NotAtLocationMessage)))
                                          .setMessage(SDUnitOfDistance.equalsIgnoreCase("Mile") ? String.format(Farsi.Convert(caller_context.getResources().getString(R.string.NotAtLocationMiles)), (String.format(Locale.US,"%.2f", (double) (distance / 1609))) + "") : String.format(Farsi.Convert(caller_context.getResources().getString(R.string.NotAtLocationKms)), (String.format(Locale.US,"%.2f", (double) (distance / 1000))) + ""))
                                          .setNegativeButton(Farsi.Convert(caller_context.getResources().getString(R.string.ok)), null).create();
                                   alertDialog.show();
                                   TaxiPlexer.taxiPlexer.dialogFontSize(alertDialog);
                            } else {
                                   // Blocked with a toast; the trip is not reported.
                                   TaxiPlexer.taxiPlexer.exceptionToast(SDUnitOfDistance.equalsIgnoreCase("Mile") ? String.format(Farsi.Convert(caller_context.getResources().getString(R.string.NotAtLocationMiles)), (String.format(Locale.US,"%.2f", (double) (distance / 1609))) + "") : String.format(Farsi.Convert(caller_context.getResources().getString(R.string.NotAtLocationKms)), (String.format(Locale.US,"%.2f", (double) (distance / 1000))) + ""));
                            }
                     }
              } catch (Exception ex) {
                     // Parsing or formatting failures are printed, and the action is dropped with
                     // no message to the driver.
                     ex.printStackTrace();
              }
       }

       /**
        * Relabels the row button before reporting the pickup, so the next tap takes the matching
        * branch. isDepart true shows depart, used by the start-shift flow, and false shows
        * end_shift, used by the at-depot flow. The report goes to TaxiPlexer.currentTrip, not to a
        * trip passed in, so each caller sets currentTrip first.
        */
       private void performPickUp(Button btnTripAction, boolean isDepart) {
              if (isDepart) {
                     btnTripAction.setText(R.string.depart);
              } else {
                     btnTripAction.setText(R.string.end_shift);
              }
              TaxiPlexer.taxiPlexer.sendTripResponse(TaxiPlexer.currentTrip, "PICKEDUP");
       }

       @Override
       public int getItemCount() {
              // The row count follows the list size directly, so it is zero until add is called.
              return trips.size();
       }
       /**
        * Scans from the top and returns the index of the first trip in ACCEPTED, IRTPU,
        * ATLOCATION, CALLOUT, PICKEDUP or NOSHOWREQ state, or -1. For example, states DROPPED,
        * CANCELLED, IRTPU return 2.
        */
       public int getFirstUnfinishedPosition(){ // position of the first trip that is still in progress.
              for (int i = 0; i < trips.size(); i++) {
                     if(trips.get(i).state.equalsIgnoreCase("ACCEPTED") || trips.get(i).state.equalsIgnoreCase("IRTPU") || trips.get(i).state.equalsIgnoreCase("ATLOCATION") || trips.get(i).state.equalsIgnoreCase("CALLOUT") || trips.get(i).state.equalsIgnoreCase("PICKEDUP") || trips.get(i).state.equalsIgnoreCase("NOSHOWREQ")){
                            return i;
                     }
              }
              return -1;
       }
       /**
        * Reports that some rows may be disabled; isEnabled decides which ones.
        */
       public boolean areAllItemsEnabled() {
              return false;
       }
       /**
        * A pickup node of a dropped trip is disabled, and every other row is enabled. With an
        * empty list, it returns true without reading any entry; a position outside a non-empty
        * list throws from get.
        */
       public boolean isEnabled(int position) {
              if (trips.size() > 0) {
                     final TaxiPlexer.Trip t = trips.get(position);
                     if ((t.nodeType.equalsIgnoreCase("PU")) && t.state.equalsIgnoreCase("DROPPED")) {
                            return false;
                     }
              }
              return true;
       }
       /**
        * Returns the index of the row with the same trip number and node type. A row with the same
        * trip number but a different node type and SharedKey is removed instead. If the row then
        * at that index has SharedKey "1", every row with that trip number is also removed, and -1
        * is returned. A row with the same SharedKey but a different node type is skipped.
        */
       public int getPosition(TaxiPlexer.Trip trip) {
              for (int i = 0; i < trips.size(); i++) {
                     if (trips.get(i).tripNumber.equals(trip.tripNumber)) {
                            if (trips.get(i).nodeType.equals(trip.nodeType)) {
                                   return i;
                            } else {
                                   if (!(trips.get(i).SharedKey.equalsIgnoreCase(trip.SharedKey))) {
                                          // Removing shifts later rows up by one, so the index i
                                          // now refers to the row that followed the removed one.
                                          trips.remove(trips.get(i));
                                          this.notifyItemRemoved(i);
                                          if (i < trips.size() && trips.get(i).SharedKey.equalsIgnoreCase("1")) {
                                                 for (int j = 0; j < trips.size(); j++) {
                                                        if(trips.get(j).tripNumber.equals(trip.tripNumber)) {
                                                               trips.remove(trips.get(j));
                                                               this.notifyItemRemoved(j);
                                                               // Stepping j back keeps the loop at the same index
                                                               // after a removal, so a row that moves up into the
                                                               // freed slot is still checked.
                                                               j--;
                                                        }
                                                 }
                                          }
                                          return -1;
                                   }
                            }
                     }
              }
              return -1;
       }
       public TaxiPlexer.Trip getItem(int i) {
              // Delegates to ArrayList.get, which throws IndexOutOfBoundsException for a position
              // outside the list.
              return trips.get(i);
       }
       public void add(TaxiPlexer.Trip object) {
              trips.add(object);
              // The row is appended, so the insert is notified at the last index.
              this.notifyItemInserted(trips.size() - 1);
       }
       /**
        * Empties the list and asks for a full rebind, because individual positions are no longer
        * meaningful.
        */
       public void clear() {
              trips.clear();
              this.notifyDataSetChanged();
       }
       /**
        * Removes every row whose trimmed trip number matches, ignoring case, so all node rows of
        * one trip go together. The index is stepped back after each removal so the row that shifts
        * into place is checked. For example, trip numbers 5, 5, 7 with 5 removed: index 0 is
        * removed twice, each notified at 0, and then 7 is kept.
        */
       public void remove(TaxiPlexer.Trip trip) {
              for (int i = 0; i < trips.size(); i++) {
                     if (trips.get(i).tripNumber.trim().equalsIgnoreCase(trip.tripNumber.trim())) {
                            trips.remove(i);
                            i = i - 1;
                            // The removal is reported at the index the row had before the step
                            // back.
                            this.notifyItemRemoved(i + 1);
                     }
              }
       }
       public void set(int locn, TaxiPlexer.Trip object) {
              // Replaces the entry without notifying the RecyclerView, so the visible row does not
              // rebind at this point.
              trips.set(locn, object);
       }
       /**
        * Updates only the first header row whose manifest number matches, ignoring case. Its trip
        * or station count and its two passenger counts are stored, the counts as strings. No
        * change is notified here, so the header shows the new values only after it is rebound.
        */
       public void updateMSRCount(String manifestID, int tripsCount, int ambCount, int wheelAmb) {
              for (int i = 0; i < this.trips.size(); i++) {
                     if (this.trips.get(i).ConfirmNumber.equalsIgnoreCase("MSR")
                         && this.trips.get(i).manifestNum.equalsIgnoreCase(manifestID)) {
                            this.trips.get(i).PUStopNumber = tripsCount;
                            this.trips.get(i).ambulatoryPassengerCount = String.valueOf(ambCount);
                            this.trips.get(i).wheelchairPassengerCount = String.valueOf(wheelAmb);
                            break;
                     }
              }
       }

       /**
        * Caches the trip_row widgets once per inflated row; onBindViewHolder shows, hides and
        * fills them anew on every bind, because the holder is reused for other trips.
        */
       public class ViewHolder extends RecyclerView.ViewHolder {
              ImageView ticon;
              TextView manID;
              TextView customerName;
              TextView tripNum;
              TextView sharedKey;
              TextView pickupTime;
              TextView dropoffTime;
              TextView pickzone;
              TextView dropzone;
              TextView ambulatory;
              TextView wheelchair;
              TextView mileage;
              ImageView cicon;
              ImageView navigateIcon;
              Button btnTripAction;
              LinearLayout trip_row;
              /**
               * These containers group whole lines of the row, so the bind can hide a line with a
               * single call.
               */
              LinearLayout ll_tripnum_sharedkey, ll_pickdrop_zones, ll_pssngr_count;
              /**
               * Its weight is replaced during binding, set to 3 when the neighbouring lines are
               * hidden and to 2 otherwise.
               */
              FrameLayout fl_mileage;
            

              /**
               * Constructor for viewHolder class.
               *
               * @param		itemView		inflated trip row view.
               *
               * @brief			looks up the widgets of the trip row layout.
               */
              public ViewHolder(View itemView) {
                     // Each lookup is cast to the widget type the bind code uses, so trip_row must
                     // give these ids those view types; a mismatch throws ClassCastException when
                     // the holder is created.
                     super(itemView);
                     ticon = (ImageView) itemView.findViewById(R.id.trip_icon);
                     manID = (TextView) itemView.findViewById(R.id.manifestID);
                     customerName = (TextView) itemView.findViewById(R.id.customerName);
                     tripNum = (TextView) itemView.findViewById(R.id.tripID);
                     sharedKey = (TextView) itemView.findViewById(R.id.sharedKey);
                     pickupTime = (TextView) itemView.findViewById(R.id.pickupTime);
                     dropoffTime = (TextView) itemView.findViewById(R.id.dropoffTime);
                     pickzone = (TextView) itemView.findViewById(R.id.pickzone);
                     dropzone = (TextView) itemView.findViewById(R.id.dropzone);
                     ambulatory = (TextView) itemView.findViewById(R.id.amb);
                     wheelchair = (TextView) itemView.findViewById(R.id.wheel);
                     mileage = (TextView) itemView.findViewById(R.id.mileage);
                     cicon = (ImageView) itemView.findViewById(R.id.collapse_icon);
                     navigateIcon = (ImageView) itemView.findViewById(R.id.navigateIcon);
                     btnTripAction = (Button) itemView.findViewById(R.id.btn_trip_action);
                     trip_row = (LinearLayout) itemView.findViewById(R.id.trip_row);
                     ll_tripnum_sharedkey = (LinearLayout) itemView.findViewById(R.id.ll_tripnum_sharedkey);
                     ll_pickdrop_zones = (LinearLayout) itemView.findViewById(R.id.ll_pickdrop_zones);
                     ll_pssngr_count = (LinearLayout) itemView.findViewById(R.id.ll_pssngr_count);
                     fl_mileage = (FrameLayout) itemView.findViewById(R.id.fl_mileage);
              }
       }
}
