/*
 * Connects to an ELM-style OBD-II adapter over a Bluetooth RFCOMM socket, configures it, then
 * polls vehicle speed and odometer and turns speed readings into travelled distance. run()
 * connects on this thread, sends a fixed setup sequence, posts speed, odometer and watchdog
 * runnables to a main-looper Handler, then blocks in start_receiver reading reply lines. Each
 * reply reschedules the next speed request, so polling is paced by the adapter's answers, and the
 * watchdog cancels the link after 7 seconds without any reply. The calibration factor and the
 * connection flags are static, so every instance shares them; the factor is persisted in shared
 * preferences, and results reach the caller through OBDEventsCallback.
 */
package ralleren.ncs.softmeter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import ralleren.ncs.AVL_Service;
import ralleren.ncs.IMessageListener;
import ralleren.ncs.TaxiPlexer;
import ralleren.ncs.softmeter.obd.commands.ObdCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.AdaptiveTimingCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.AvailablePidsCommand_01_20;
import ralleren.ncs.softmeter.obd.commands.protocol.DLCCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.EchoOffCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.LineFeedOffCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.LoadDefaultsCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.ObdResetCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.SelectProtocolCommand;
import ralleren.ncs.softmeter.obd.commands.protocol.TimeoutCommand;
import ralleren.ncs.softmeter.obd.enums.ObdProtocols;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Callers start this with start(); run() does the connecting, setup and receiving on this thread,
 * while the polling runnables execute on the main thread.
 */
public class OBDII_Bluetooth extends Thread {

	private BluetoothSocket mmSocket;
	private BluetoothDevice mmDevice = null;
	private InputStream mmInStream;
	private OutputStream mmOutStream;
	private String address;
	BufferedReader bufferedReader;
	/**
	 * Holds the last non-hex reply that was logged, so an identical status line repeated
	 * back-to-back is written to the log only once.
	 */
	private String lastLoggedMsg = "";
	/**
	 * Updated by sendMessage after each write; a NODATA reply only clears the ELM-responding state
	 * when this equals ObdCommand.getSpeed.
	 */
	private String lastCommand = "0131";
	/**
	 * Applied as a fractional correction, distance += calFactor * distance, so 0.05 adds 5% and
	 * -0.05 removes 5%.
	 */
	private static float calFactor;
	public static ArrayList<Double> calFactors = new ArrayList<>();
	/**
	 * metricSpeed keeps the previous raw speed for smoothing; metricDistance is the calibrated
	 * total since this thread connected.
	 */
	private double metricDistance, metricSpeed;
	/**
	 * Keeps the receive loop running; cleared by cancel and by connection or setup failures.
	 */
	private boolean isReceive = true;
	/**
	 * isConnectedToELM means the adapter has returned speed or odometer data, not merely that the
	 * socket is open.
	 */
	private static boolean isConnectedToELM = false, isConnectionAlive = false, isCalibrationMode = false;
	/**
	 * lastSpeedTime is the start of the interval used for each distance step; lastOBDResponseTime
	 * is refreshed by every non-empty line and checked by the watchdog.
	 */
	private long lastSpeedTime, lastOBDResponseTime;
	/**
	 * Counts failed connection attempts; on reaching 2 it is reset and the bond is removed, so the
	 * next connect starts pairing again.
	 */
	private static int countForUnpair = 0;

	/**
	 * Set by the constructor and only returned by getDistanceUnit; the distance arithmetic here
	 * does not use it.
	 */
	private static String distanceUnit = "Miles";

	public interface OBDEventsCallback {
		void onConnectionStatusChange(boolean status, boolean isELM_Responding, BluetoothDevice device);
		void onDistanceTravelled(double DistanceTravelled, double speed, double TotalDistance);
		void onOdometerReading(double odometer);
	}

	private OBDEventsCallback bt_callback;
	/**
	 * Static so setCalFactor can create it lazily before any instance has been constructed.
	 */
	protected static SharedPreferences prefs;
	private static final String PREFS_OBD = "OBDPrefs";
	/**
	 * Bound to the main looper, so the speed, odometer and watchdog runnables run on the main
	 * thread while replies are read on this thread.
	 */
	private static Handler messageHandler;
	private Runnable speedCommandRunnable, odometerCommandRunnable, watchdogRunnable;

	/**
	 * Milliseconds from a reply to the next speed request, and the watchdog period; each STOPPED
	 * reply adds 500 and nothing lowers it again.
	 */
	private int commandDelay = 1000;

	/***** CONSTRUCT : OBDII_Bluetooth *******************************************************************/
	public OBDII_Bluetooth(Context context, BluetoothDevice device, String distanceUnit) {
		this.setName("OBD_Bluetooth");
		mmDevice = device;
		OBDII_Bluetooth.distanceUnit      = distanceUnit;
		prefs = context.getSharedPreferences(PREFS_OBD, Context.MODE_PRIVATE);
		// If no value is stored, the current static value serves as the default, which is 0 when
		// nothing has set it yet.
		calFactor = prefs.getFloat("CalFactor", calFactor);
	}

	/***** Set BluetoothConnectionCallback ***************************************************************/
	public void setBluetoothConnectionCallback(OBDEventsCallback callback) {
		this.bt_callback = callback;
	}

	/***** stopCalibration *******************************************************************************/
	protected static void stopCalibration() {
		isCalibrationMode = false;
		calFactors.clear();
	}

	/***** enterCalibrationMode **************************************************************************/
	protected static void enterCalibrationMode() {
		isCalibrationMode = true;
	}

	/***** get the distance Unit *************************************************************************/
	public static String getDistanceUnit() {
		return distanceUnit;
	}

	/***** Set Calibration Factor ************************************************************************/
	public static void setCalFactor(Context context, float newCalFactor) {
		// In calibration mode the new factor stays in memory only; otherwise commit() writes it to
		// preferences synchronously.
		calFactor = newCalFactor;
		//if not in Calibration Mode, store cal factor in shared preference
		if (!isCalibrationMode){
			if (prefs == null) prefs = context.getSharedPreferences(PREFS_OBD, Context.MODE_PRIVATE);
			prefs.edit().putFloat("CalFactor", calFactor).commit();
		}
	}

	/***** Is Calibration Mode **************************************************************************/
	public static boolean isCalibrationModeActive() {
		return isCalibrationMode;
	}

	/***** Is Connection Alive **************************************************************************/
	public boolean isConnectionAlive() {
		return isConnectionAlive;
	}

	/***** Is Connected To ELM **************************************************************************/
	public static boolean isConnectedToELM() {
		return isConnectedToELM;
	}

	/***** Get Calibration Factor ************************************************************************/
	public static float getCalFactor() {
		return calFactor;
	}

	/***** connect ***************************************************************************************/
	public void connect() {
		// Any discovery still running is stopped before the socket connects; a failure here is
		// only reported to the listeners.
		try { BluetoothAdapter.getDefaultAdapter().cancelDiscovery(); } catch (Exception e) {
			for (IMessageListener listener : AVL_Service.msg_listeners.values()) {
				listener.exception("[exception in OBD_bluetooth][connect][" + e.getMessage() + "]");
			}
		}
		try {
			Thread connectionThread = currentThread();
			synchronized (connectionThread) {
				try {
					// An unbonded device only gets pairing started; connect returns with no
					// socket, so run skips setup and a later connect is needed once bonding
					// completes.
					if (mmDevice.getBondState() == BluetoothDevice.BOND_NONE) {
						TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tPairing initiated...");
/*** Initiate Pairing process ************************************************************************/
						mmDevice.createBond();
						return;
					} else {
						// Closes a socket left from an earlier attempt before a new one is opened.
						if (mmSocket != null) {
							mmSocket.close();
							mmSocket = null;
						}
						try {
							// Uses the standard Serial Port Profile UUID for the first attempt.
							mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
							mmSocket.connect();
						} catch (Exception e) {
							TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\tConnect Error: " + e.getMessage() + "\tCause: " + e.getCause());
							try { if (mmSocket != null) mmSocket.close(); } catch (IOException ignored) { }
							// Fallback opens RFCOMM channel 1 through reflection; an IOException
							// from this connect reaches the IOException handler below, while
							// reflection errors reach the outer catch and do not count toward
							// unpairing.
							mmSocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(mmDevice, 1);
							mmSocket.connect();
						}
						if (mmSocket == null) {
							isConnectionAlive = false;
							if (++countForUnpair >= 2) {
								countForUnpair = 0;
								unpairDevice(mmDevice);
							}
							bt_callback.onConnectionStatusChange(false, false, mmDevice);
							return;
						} else {
							// On success the failure count resets and the streams are stored;
							// bufferedReader wraps the same input stream that the setup commands
							// read from directly.
							countForUnpair = 0;
							mmInStream = mmSocket.getInputStream();
							mmOutStream = mmSocket.getOutputStream();
							address = mmDevice.getAddress();
							isConnectionAlive = true;
							isReceive = true;
							bufferedReader = new BufferedReader(new InputStreamReader(mmInStream, StandardCharsets.UTF_8));
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// Every second failed attempt removes the bond, so the following connect sees
					// BOND_NONE and pairs afresh.
					if (++countForUnpair >= 2) {
						countForUnpair = 0;
						unpairDevice(mmDevice);
					}
					isConnectionAlive = false;
					isReceive = false;
					bt_callback.onConnectionStatusChange(false, false, mmDevice);
					TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\tIOError: " + e.getMessage() + "\tCause: " + e.getCause());
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			e.printStackTrace();
			isConnectionAlive = false;
			isReceive = false;
			bt_callback.onConnectionStatusChange(false, false, mmDevice);
			TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\tException: " + e.getMessage() + "\n\tCause: " + e.getCause());
		}
	}

	/***** Initialize ELM ********************************************************************************/
	private void initializeOBD() {

		// Setup runs before start_receiver, so each command reads its own reply from the raw
		// stream before bufferedReader starts consuming input; reset and defaults go first so they
		// do not undo the format options set after them, with 100 ms between steps.
		try {

//resetCommand
			ObdCommand command = new ObdResetCommand();
			command.run(mmInStream, mmOutStream);
			TaxiPlexer.WriteinLogFile("OBD","\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + command.getName() + " -- " + command.getFormattedResult());
			Thread.sleep(100);

//LoadDefaultsCommand
			command = new LoadDefaultsCommand();
			command.run(mmInStream, mmOutStream);
			TaxiPlexer.WriteinLogFile("OBD","\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + command.getName() + " -- " + command.getFormattedResult());
			Thread.sleep(100);

//EchoOffCommand
			command = new EchoOffCommand();
			command.run(mmInStream, mmOutStream);
			TaxiPlexer.WriteinLogFile("OBD","\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + command.getName() + " -- " + command.getFormattedResult());
			Thread.sleep(100);

//DLC
			command = new DLCCommand(false);
			command.run(mmInStream, mmOutStream);
			TaxiPlexer.WriteinLogFile("OBD","\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + command.getName() + " -- " + command.getFormattedResult());
			Thread.sleep(100);

//LineFeedOffCommand
			command = new LineFeedOffCommand();
			command.run(mmInStream, mmOutStream);
			TaxiPlexer.WriteinLogFile("OBD","\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + command.getName() + " -- " + command.getFormattedResult());
			Thread.sleep(100);

//Adaptive
			command = new AdaptiveTimingCommand(1);
			command.run(mmInStream, mmOutStream);
			TaxiPlexer.WriteinLogFile("OBD","\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + command.getName() + " -- " + command.getFormattedResult());
			Thread.sleep(100);

//timeout
			command = new TimeoutCommand(99);
			command.run(mmInStream, mmOutStream);
			TaxiPlexer.WriteinLogFile("OBD","\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + command.getName() + " -- " + command.getFormattedResult());
			Thread.sleep(100);

//auto select protocol
			command = new SelectProtocolCommand(ObdProtocols.AUTO);
			command.run(mmInStream, mmOutStream);
			TaxiPlexer.WriteinLogFile("OBD","\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + command.getName() + " -- " + command.getFormattedResult());
			Thread.sleep(100);

//getAvailablePidCommand
			command = new AvailablePidsCommand_01_20();
			command.run(mmInStream, mmOutStream);
			TaxiPlexer.WriteinLogFile("OBD","\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + command.getName() + " -- " + command.getFormattedResult());

		} catch (IOException e) {
			e.printStackTrace();
			isConnectionAlive = false;
			isReceive = false;
			bt_callback.onConnectionStatusChange(false, false , mmDevice);
			TaxiPlexer.WriteinLogFile("OBD", "IOException : " + e);
		} catch (Exception e) {
			LogExceptionMSG("[exception in OBD_Bluetooth][initializeOBD][" + e.getMessage() + "]");
		}
	}

	@SuppressLint("MissingPermission")
	public void run() {
/*** connect to OBD bluetooth device *****************************************************************/
		Thread.currentThread().setName("OBD_Receiver");
		//start handler
		messageHandler = new Handler(Looper.getMainLooper());
		//speed command runnable
		speedCommandRunnable = () -> {
			//send speed request to OBD
			sendMessage(ObdCommand.getSpeed);
		};
		//odometer command runnable
		odometerCommandRunnable = () -> {
			//send request odometer reading to OBD
			sendMessage(ObdCommand.getOdometer);
		};
		//watchdog runnable
		watchdogRunnable = () -> {
			//if more than 7 seconds since last OBDII response
			if ((System.currentTimeMillis() - lastOBDResponseTime) > 7000 ) {
				// Any line from the adapter refreshes lastOBDResponseTime; after 7000 ms of
				// silence cancel closes the socket, which makes the blocking readLine throw and
				// ends the receive loop.
				TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() +
						"\t0.00\t0.00\t Watchdog Timer Reached");
				//cancel all
				cancel();
			} else {
				//else run the watchdog again after the command delay
				messageHandler.removeCallbacks(watchdogRunnable);
				// The runnable is removed before it is reposted, so at most one watchdog check is
				// ever pending.
				messageHandler.postDelayed(watchdogRunnable, commandDelay);
			}
		};
		//connect to OBD
		connect();
		try {
			// When pairing was only started or the connection failed, mmSocket is null or
			// isReceive is false, and the thread ends without polling.
			if (mmSocket != null && isReceive) { //if socket is not null and user is connected
				// Socket is up, but the second flag stays false until a speed or odometer reply
				// arrives.
				bt_callback.onConnectionStatusChange(true, false, mmDevice);

				//initialize ELM
				initializeOBD();

				//record time
				lastSpeedTime = lastOBDResponseTime = System.currentTimeMillis();

				//start watchdog
				messageHandler.postDelayed(watchdogRunnable, commandDelay);

				//send odometer command runnable
				messageHandler.postDelayed(odometerCommandRunnable, 100);

				//send speed command runnable
				messageHandler.postDelayed(speedCommandRunnable, commandDelay + 500);

				// First timings: one odometer request after 100 ms, the watchdog after
				// commandDelay, and the first speed request after commandDelay + 500, which is
				// 1500 ms initially.
				TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tCheck Engine State");

/*** Start Receiver **********************************************************************************/
				start_receiver();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogExceptionMSG("[exception in OBD_Bluetooth][run][" + e.getMessage() + "]");
		}
	}

/*** start_receiver **********************************************************************************/
	private void start_receiver() {
		// Runs until isReceive goes false; every reply line passes through normalisation, then
		// either hex parsing or status handling.
		String tempStr;
		while (isReceive) {
			try {
				tempStr = bufferedReader.readLine();
				if (tempStr != null && !tempStr.isEmpty()) {
					//reset the last OBDII Response time
					lastOBDResponseTime = System.currentTimeMillis();

					//replace, remove whitespaces ,BUS INIT,>,.,:
					tempStr = tempStr.replaceFirst("1:", "41").replaceAll("\\s", "").replaceAll("(>)|(BUS INIT)|(BUSINIT)|(\\.)|(0:)", "");
					isConnectionAlive = true;
					Log.d("Bytes from OBD", tempStr);

					//check hexadecimal string and parse
					if (tempStr.matches("([0-9A-F])+")) {
						// Splits the hex into bytes two characters at a time, so "410D32" gives
						// [0x41, 0x0D, 0x32]; a trailing odd character is dropped because the loop
						// stops once ctr passes the length.
						int ctr = 2, val = 0;
						ArrayList<Integer> dataBytes = new ArrayList<>();
						while (ctr <= tempStr.length()) {
							dataBytes.add(Integer.decode("0x" + tempStr.substring(val, ctr)));
							val = ctr;
							ctr += 2;
						}

						if (tempStr.startsWith(ObdCommand.speed)) {
							long currentTimeMillis = System.currentTimeMillis();
							// On the first speed reply after a loss, a gap over 7 s is shortened
							// to 1 s, so the outage is not counted as distance at the current
							// speed.
							if (!isConnectedToELM) {
								bt_callback.onConnectionStatusChange(true, true, mmDevice);
								//compensate for the lost packet temporarily
								if ((currentTimeMillis - lastSpeedTime) > 7000) {
									lastSpeedTime = currentTimeMillis - 1000;
								}
							}
							isConnectedToELM = true;

							// Speed is the third byte; for "410D32" it is 0x32, which is 50.
							double speed = dataBytes.get(2);
							// A falling speed is averaged with the previous reading, so 60 then 40
							// uses 50 for this step, while a rising speed is used as it is.
							if (speed < metricSpeed) {
								metricSpeed = (metricSpeed + speed) / 2;
							} else {
								metricSpeed = speed;
							}

							//calculate distance travelled
							double distanceTraveled = 0;
							if (metricSpeed > 0) {
								// 0.28 is close to 1/3.6; speed 50 over 1200 ms gives 50 * 0.28 *
								// 1.2 = 16.8.
								distanceTraveled = (metricSpeed * 0.28) * ((currentTimeMillis - lastSpeedTime) / 1000.0);
							}

							// With calFactor 0.05, 16.8 becomes 16.8 + 0.84 = 17.64.
							distanceTraveled += (calFactor * distanceTraveled);

							// Takes a fresh clock reading, so the time spent in processing counts
							// toward the next interval.
							lastSpeedTime = System.currentTimeMillis();
							metricDistance += distanceTraveled;

							// The raw reading is stored, not the average, so the next smoothing
							// compares against what the adapter actually sent.
							metricSpeed = speed;
							bt_callback.onDistanceTravelled(distanceTraveled, speed, metricDistance);
							// Only steps with movement are logged, which keeps a stationary
							// vehicle from filling the log.
							if (distanceTraveled > 0) {
								TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\t" + speed + "\t" + String.format(Locale.US, "%.2f", metricDistance));
							}
						} else if (tempStr.startsWith(ObdCommand.odometer)) {
							if (!isConnectedToELM) {
								bt_callback.onConnectionStatusChange(true, true, mmDevice);
								isConnectedToELM = true;
							}
							try {
								//calculate odometer reading
								double odometer = (dataBytes.get(2) * Math.pow(2, 24) +
										dataBytes.get(3) * Math.pow(2, 16) +
										dataBytes.get(4) * Math.pow(2, 8) +
										dataBytes.get(5)) / 10.0;
								//if unit of distance not kilometers(assume miles)
								if (!AVL_Service.SDUnitOfDistance.equalsIgnoreCase("KM")) {
									// Converts to miles for any unit setting other than KM.
									odometer /= 1.60934;
								}
								bt_callback.onOdometerReading(odometer);
								TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\t" + metricSpeed + "\t" + metricDistance + "\tOdometer Reading:\t" +
										String.format(Locale.US, "%s => %.2f %s", tempStr, odometer, AVL_Service.SDUnitOfDistance));
							} catch (Exception e) {
								TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tException:\t" + e);
							}
						} else if (tempStr.startsWith(ObdCommand.supportedPIDs)) {
							try {
								//log the supported PIDs bitmap
								Log.d("Bytes from OBD", hexToBinary(tempStr.substring(4, 6)) + hexToBinary(tempStr.substring(6, 8)) +
										hexToBinary(tempStr.substring(8, 10)) + hexToBinary(tempStr.substring(10, 12))
								);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else { //if it could not be parsed, log as-is
							TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + tempStr);
						}
						// Every hex reply, whichever branch handled it, pushes the next speed
						// request back by commandDelay, so only one request is outstanding at a
						// time.
						if (speedCommandRunnable != null) {
							messageHandler.removeCallbacks(speedCommandRunnable);
						}

						messageHandler.postDelayed(speedCommandRunnable, commandDelay);
					} else { //read additional commands from ECU
						if (tempStr.equalsIgnoreCase("SEARCHING")) { //if it is searching for protocols, do nothing
							// Skips the logging and rescheduling, so the pending speed request is
							// not pushed back while the adapter searches for a protocol.
							continue;
						} else if (tempStr.equalsIgnoreCase("UNABLETOCONNECT") || tempStr.equalsIgnoreCase("CANERROR")) {
							// if it is unable to connect or error in CAN bus
							if (isConnectedToELM) {
								// The callback only fires on the transition, so repeated errors do
								// not repeat the notification.
								bt_callback.onConnectionStatusChange(true, false, mmDevice);
							}
							isConnectedToELM = false;
						} else if (tempStr.equalsIgnoreCase("NODATA")) { //connected but failed to read ECU
							// NODATA counts as lost data only after a speed request; a NODATA
							// answer to the odometer request keeps the state.
							if (isConnectedToELM && lastCommand.equals(ObdCommand.getSpeed)) {
								bt_callback.onConnectionStatusChange(true, false, mmDevice);
								isConnectedToELM = false;
							}
						} else if (tempStr.equalsIgnoreCase("STOPPED")) { //data stopped being received
							// Slows polling by 500 ms for the rest of this connection.
							commandDelay += 500;
						}

						if (!tempStr.equalsIgnoreCase(lastLoggedMsg)) {
							TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\t" + tempStr);
							lastLoggedMsg = tempStr;
						}
						messageHandler.removeCallbacks(speedCommandRunnable);
						messageHandler.postDelayed(speedCommandRunnable, commandDelay);
					}
				}
			} catch (IOException e) {
				// readLine throws here when the socket is closed by cancel or the link drops; only
				// the part of the message before the first comma is reported, then the loop ends.
				cancel();
				bt_callback.onConnectionStatusChange(false, false, mmDevice);
				LogExceptionMSG("OBD " + (e.getMessage() != null && e.getMessage().length() > 0 ? e.getMessage().split(",")[0] : "disconnected"));
				break;
			} catch (Exception e) {
				// Other errors, such as a failed parse, are reported and the loop carries on with
				// the next line.
				LogExceptionMSG("[exception in OBD_Bluetooth]\n[" + e.getMessage() + "]");
			}
		}
		// Also reached after the break above, so cancel can run twice; the second call finds the
		// socket already null.
		cancel();
	}

	//convert hexadecimal to binary string
	String hexToBinary(String hexValue) {
		// Example: "BE" gives "10111110", while "08" gives "1000".
		return Integer.toBinaryString(Integer.parseInt(hexValue, 16));
	}

	/**
	 * Called from the main-thread runnables; the carriage return ends the command for the adapter,
	 * and lastCommand is only updated after the write succeeds.
	 */
	public void sendMessage(String msg) {
		try {
			// Writes go through the monitor of the output stream, so concurrent calls cannot
			// interleave bytes; a failure cancels the link and reports it down.
			synchronized (mmOutStream) {
				mmOutStream.write((msg + "\r").getBytes());
			}
			lastCommand = msg;
			Log.d("Bytes to OBD", msg);
		} catch (Exception e) {
			cancel();
			bt_callback.onConnectionStatusChange(false, false, mmDevice);
		}
	}

	/**
	 * Forwards the text to every listener registered in AVL_Service.msg_listeners.
	 */
	private void LogExceptionMSG(String aMsg) {
		for (IMessageListener listener : AVL_Service.msg_listeners.values()) {
			listener.exception(aMsg);
		}
	}

	/**
	 * Clears the static flags that every instance shares, removes the pending speed and watchdog
	 * callbacks, and closes the socket, which unblocks readLine in the receive loop.
	 */
	public void cancel() {
		try {
			isConnectedToELM = false;
			isConnectionAlive = false;
			isReceive = false;
			try {
				if (speedCommandRunnable != null) {
					messageHandler.removeCallbacks(speedCommandRunnable);
				}
				if (watchdogRunnable != null) {
					messageHandler.removeCallbacks(watchdogRunnable);
				}
				if (mmSocket != null) {
					mmSocket.close();
					mmSocket = null;
				}
			} catch (Exception e) {
				mmSocket = null;
			}
			// Interrupts this thread, which also breaks a sleep inside connect or the setup
			// sequence.
			this.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

/*** get address *************************************************************************************/
	public String getAddress() {
		// Null until a connection has succeeded.
		return address;
	}


	/**
	 * Applies a PIN and confirms pairing on the device, for use after createBond has started
	 * pairing; errors are only printed.
	 */
	public void setpin(String pin) {
		try {
			mmDevice.setPin(pin.getBytes(StandardCharsets.UTF_8));
			mmDevice.setPairingConfirmation(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void confirmPairing() {
		try {
			mmDevice.setPairingConfirmation(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls removeBond through reflection; any failure is only written to the log, and the next
	 * connect then either pairs again or reuses the existing bond.
	 */
	protected void unpairDevice(BluetoothDevice device){
		try {
			TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\t0.00\t0.00\tun-pairing initiated...");
			Method m = device.getClass().getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception e) { TaxiPlexer.WriteinLogFile("OBD", "\n" + AVL_Service.get_HHMMSSsss() + "\tException [unpairDevice]: " + e.getMessage() + "\tCause: " + e.getCause()); }
	}
}
