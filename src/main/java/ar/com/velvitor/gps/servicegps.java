/*
 * Runs a foreground Android service that tracks the device's location through the B4A GNSS library
 * and reports both location and battery state to a web service over HTTP posts. Each fix arrives
 * in _gps_locationchanged, which filters it by accuracy, zero coordinates and exact repeats,
 * stores an accepted fix in the shared static fields and sets pendingSend. The 10-second
 * TimerEnvio tick then posts the latest stored fix and clears the flag, so several fixes between
 * two ticks collapse into a single post. A 10-minute battery timer posts the level kept by the PE
 * battery event, and replies to all three job names come back through _jobdone. The lifecycle
 * methods at the end hand Android callbacks to the B4A runtime, which raises the service_* subs by
 * name.
 */
package ar.com.velvitor.gps;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.gnss.GNSS;
import anywheresoftware.b4a.gnss.LocationWrapper;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.DateTime;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.NotificationWrapper;
import anywheresoftware.b4a.objects.RuntimePermissions;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.collections.JSONParser;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4a.phone.PhoneEvents;
import anywheresoftware.b4j.object.JavaObject;

import java.lang.reflect.Method;

/**
 * All tracking state is static and shared across the process; the instance exists to receive
 * Android lifecycle callbacks and pass them to processBA.
 */
public class servicegps extends  Service {

	// --- Variables del servicio ---
	public static GNSS gnss;
	/**
	 * An empty key or a zero id makes sendBatteryData return without posting, while sendLocation
	 * posts whatever values these hold.
	 */
	public static String terminalKey = "";
	public static int userId = 0;
	/**
	 * Accuracy limit in metres, taken from the server config; any value below 10, including the
	 * initial 0, is reset to 0 in _gps_locationchanged, which turns the accuracy filter off.
	 */
	public static int _gps_precision = 0;
	/**
	 * Device clock in milliseconds at the moment a fix was accepted, not the fix's own time;
	 * sendLocation posts this value as hora_gps.
	 */
	public static long lastFixTime = 0;
	public static Timer sendTimer;
	/**
	 * Latest accepted fix; written only after a fix passes every filter, and read by
	 * _timerenvio_tick.
	 */
	public static double latitude = 0.0, longitude = 0.0, altitude = 0.0;
	/**
	 * Coordinates of the fix under test; they are assigned before the filters run, so they may
	 * hold a rejected fix.
	 */
	public static double newLat = 0.0, newLon = 0.0;
	/**
	 * Coordinates of the last accepted fix, used both to reject repeats and as the start point for
	 * distance and bearing; 0.0 means there is none yet. They are updated when a fix is accepted,
	 * not when a post completes.
	 */
	public static double lastSentLat = 0.0, lastSentLon = 0.0;
	/**
	 * Speed is in km/h, bearing in degrees and distance in metres from the previous accepted fix.
	 */
	public static float speed = 0.0f, bearing = 0.0f, distance = 0.0f;
	public static String _fecha_gps = "";
	/**
	 * Works as a one-slot queue: each accepted fix sets it, and _timerenvio_tick clears it after
	 * posting.
	 */
	public static boolean pendingSend = false;
	public static PhoneEvents phoneEvents;
	/**
	 * Filled by _pe_batterychanged and read by sendBatteryData; they stay 0 until the first
	 * battery event arrives.
	 */
	public static int batteryLevel = 0, batteryScale = 0;
	public static boolean charging = false;
	public static Timer batteryTimer;

	public static Class<?> getObject() {
		return servicegps.class;
	}
	
	public static String _agregarlog(String texto) throws Exception {
     // CallSubDelayed2 queues the call to main's AgregarLog sub instead of running it immediately;
     // the empty string is the value every sub in this service returns.
     Common.CallSubDelayed2(processBA,main.getObject(),"AgregarLog",texto);
     return "";
	}
	/**
	 * Haversine distance: dLat and dLon are already half-angles in radians, a is sin²(dLat) +
	 * cos(lat1)·cos(lat2)·sin²(dLon), c is the central angle, and the result is c times a 6371000
	 * m radius. Example: from (0,0) to (0,1), dLon ≈ 0.008727, a ≈ 7.615e-5, c ≈ 0.017453, giving
	 * about 111195 m.
	 */
	public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) throws Exception {
	     double dLat = (lat2 - lat1) * Math.PI / 180 / 2;
	     double dLon = (lon2 - lon1) * Math.PI / 180 / 2;
	     double a = Common.Sin(dLat) * Common.Sin(dLat) + Common.Cos(lat1 * Math.PI / 180) * Common.Cos(lat2 * Math.PI / 180 ) * Common.Sin(dLon) * Common.Sin(dLon);
	     double c = 2  * Common.ATan2(Common.Sqrt(a), Common.Sqrt(1 - a));
	     return  6371000 * c;
	}
	/**
	 * Registers the "gps_channel" notification channel through reflection, and only on API 26 or
	 * later; older versions skip the whole block. Failures are logged and swallowed, so
	 * _service_create, which calls this before _service_start shows the foreground notification,
	 * carries on.
	 */
	public static String createNotificationChannel() throws Exception {
		try {
			Phone phone1 = new Phone();
			if (phone1.getSdkVersion() >= android.os.Build.VERSION_CODES.O) {
				JavaObject context = new JavaObject();
				context.InitializeContext(processBA);

				// getSystemService returns a plain object; wrapping it in a JavaObject lets
				// RunMethod call createNotificationChannel on it by name.
				JavaObject manager = (JavaObject) AbsObjectWrapper.ConvertToWrapper(
						new JavaObject(),
						context.RunMethod("getSystemService", new Object[] { "notification" })
				);

				JavaObject channel1 = new JavaObject();
				// These arguments follow NotificationChannel's constructor order: id, visible
				// name, importance.
				Object[] channelArgs = new Object[] {
						"gps_channel",
						"Seguimiento GPS",
						android.app.NotificationManager.IMPORTANCE_DEFAULT
				};
				channel1.InitializeNewInstance("android.app.NotificationChannel", channelArgs);

				channel1.RunMethod("setDescription", new Object[]{"Seguimiento GPS activo"});

				manager.RunMethod("createNotificationChannel", new Object[]{channel1.getObject()});
			}
		} catch (Exception e) {
			processBA.setLastException(e);
			Common.LogImpl("64915213", "Error al crear canal de notificación: " + Common.LastException(processBA).getMessage(), 0);
		}
		return "";
	}

	/**
	 * Builds an ongoing, silent notification that does not cancel itself and opens main when
	 * tapped; _service_start passes it to StartForeground.
	 */
	public static NotificationWrapper createNotification(String Titulo, String Texto) throws Exception {
		NotificationWrapper n = new NotificationWrapper();
		n.Initialize();
		n.setSound(false);
		n.setVibrate(false);
		n.setAutoCancel(false);
		n.setIcon("icon");
		n.setOnGoingEvent(true);
		n.SetInfoNew(processBA, BA.ObjectToCharSequence(Titulo), BA.ObjectToCharSequence(Texto), (main.getObject()));
		return n;
	}


	/**
	 * Stops GPS updates only when gnss was initialized, queues a tracking-off update to main, then
	 * stops the service, which leads to _service_destroy.
	 */
	public static String _detenerservicio() throws Exception {
		if (gnss.IsInitialized()) {
			gnss.Stop();
		}	
		Common.CallSubDelayed2(processBA,main.getObject(),"ActualizarEstadoSeguimiento",false);
		Common.StopService(processBA, servicegps.getObject());
		return "";
	}
	
	/**
	 * Posts the battery level, scale and charging flag as job "Guardar_Bateria", and _jobdone case
	 * 1 logs the reply. Example: level 85, scale 100 and charging give
	 * nivel=85&escala=100&fuente=1. Nothing is posted while the key is empty or the user id is 0.
	 */
	public static String sendBatteryData() throws Exception {
		    if (terminalKey.equals("") || userId == 0) return "";
		    int sourceFlag;
		    if (charging)
				sourceFlag = 1;
			else
				sourceFlag = 0;
			

	     httpjob _job = new httpjob();
		_job._initialize(processBA, "Guardar_Bateria", servicegps.getObject());
		String dataString;
	    dataString = "accion=grabar_datos" +
	            "&idusuario=" + BA.NumberToString(userId) + "&key=" + terminalKey +
	            "&nivel=" + BA.NumberToString(batteryLevel) +
	            "&escala=" + BA.NumberToString(batteryScale) +
	            "&fuente=" + BA.NumberToString(sourceFlag);
		_agregarlog("Carga de bateria:" + BA.NumberToString(batteryLevel)+" %");
		String estado;
		if(sourceFlag == 1)
			estado = traductor._translate(processBA, "charging_status_connected");
		else
			estado = traductor._translate(processBA, "charging_status_disconnected");
		_agregarlog(estado);
		_job._poststring("https://tracker.example/gps/webservice/webservice.php", dataString);
		return "";
	}	

	/**
	 * Posts one location as job "EnvioGPS", with altitude, speed, bearing and distance formatted
	 * to at most two decimals (3.14159 becomes "3.14"). The posted hora_gps comes from
	 * lastFixTime, while the horagps argument appears only in the visible log.
	 */
	public static String sendLocation(double lat, double lng, double alt, float vel, float rumbo, float dist, String horagps, String keyterm, String usuario) throws Exception {
		httpjob _job = new httpjob();
		_job._initialize(processBA, "EnvioGPS", servicegps.getObject());
		String alti = Common.NumberFormat(alt, 1, 2);
		String vell = Common.NumberFormat(vel, 1, 2);
		String rumbo_t = Common.NumberFormat(rumbo, 1, 2);
		String distancia = Common.NumberFormat(dist, 1, 2);
		// DateTime's date format is process-wide, so this also shapes every later DateTime.Date
		// call, including the _fecha_gps text built in _gps_locationchanged.
		DateTime.setDateFormat("yyyy-MM-dd HH:mm:ss");
		String hoy = DateTime.Date(lastFixTime);
		String dataString = "accion=guardar_ubicacion&idUsuario_web=" + usuario +
                "&lat=" + BA.NumberToString(lat) +
                "&lon=" + BA.NumberToString(lng) +
                "&key_web=" + keyterm +
                		"&vel=" + vell +
                		"&alt=" + alti +
                		"&rumbo=" + rumbo_t +
                		"&distancia=" + distancia +
                		"&hora_gps=" + hoy  ;
		Common.LogImpl("64653093", "\ud83d\udef0\ufe0f Enviando ubicaci\u00f3n...", 0);
		Common.LogImpl("64653094", "\ud83d\udce1 Datos que se enviar\u00e1n:", 0);
		Common.LogImpl("64653095", " - idUsuario_web = " + usuario, 0);
		Common.LogImpl("64653096", " - lat = " + BA.NumberToString(lat), 0);
		Common.LogImpl("64653097", " - lon = " + BA.NumberToString(lng), 0);
		// The terminal key is masked in logcat, even though it is posted in the body.
		Common.LogImpl("64653098", " - key_web = ***", 0);
		Common.LogImpl("64653099", " - vel = " + vell, 0);
		Common.LogImpl("64653100", " - alt = " + alti, 0);
		Common.LogImpl("64653101", " - rumbo = " + rumbo_t, 0);
		Common.LogImpl("64653102", " - distancia = " + distancia, 0);
		Common.LogImpl("64653103", " - hora_gps = " + hoy, 0);

		String valortraducido;
		valortraducido = traductor._translate(processBA, "location_sending");
		_agregarlog(valortraducido );
		valortraducido = traductor._translate(processBA, "location_latlng");
		_agregarlog( valortraducido + " " + BA.NumberToString(lat) + ", Longitud: " + BA.NumberToString(lng));
		valortraducido = traductor._translate(processBA, "location_altitude");
		_agregarlog(valortraducido + " " + alti + " m");
		valortraducido = traductor._translate(processBA, "location_speed");
		_agregarlog(valortraducido + " " + vell + " km/h");
		valortraducido = traductor._translate(processBA, "location_heading");
		_agregarlog(valortraducido + " " + rumbo_t + "°");
		valortraducido = traductor._translate(processBA, "location_distance");
		_agregarlog(valortraducido+ " " + distancia + " m");
		valortraducido = traductor._translate(processBA, "location_gps_time");
		_agregarlog(valortraducido+" " + horagps);
		_job._poststring("https://tracker.example/gps/webservice/webservice.php", dataString);
		return "";
	}
	/**
	 * If the GPS provider is off, it shows the request, opens the location settings and returns
	 * without asking the server. Otherwise it posts "obtener_gps" as job GPSConfig, whose reply
	 * sets _gps_precision in _jobdone, and it tells main that tracking is on. It does not start
	 * gnss; _service_start does that.
	 */
	public static String _gps_iniciar() throws Exception {
        boolean gpsEnabled = gnss.getGPSEnabled();
        if (!gpsEnabled) {
			String valortraducido;
			valortraducido = traductor._translate(processBA, "gps_activation_request");
			_agregarlog(valortraducido);
			valortraducido = traductor._translate(processBA, "enable_gps_tracking");
			Common.ToastMessageShow(BA.ObjectToCharSequence(valortraducido), true);
            Common.StartActivity(processBA, gnss.getLocationSettingsIntent());
            return "";
        }

        // --- Solicitar configuración GPS del servidor ---
        httpjob _job = new httpjob();
        _job._initialize(processBA, "GPSConfig", servicegps.getObject());
        _job._poststring("https://tracker.example/gps/webservice/webservice.php", "accion=obtener_gps&ter_key=" + terminalKey);
        // --- Log de diagnóstico ---
        Common.LogImpl("64194327", "🔍 Solicitando configuración GPS para terminal: ***", 0);

        // --- Agregar al log visible ---
		String valortraducido;
		valortraducido = traductor._translate(processBA, "gps_config_request");
		_agregarlog(valortraducido + " " + terminalKey);

        // --- Activar estado de seguimiento ---
        Common.CallSubDelayed2(processBA, main.getObject(), "ActualizarEstadoSeguimiento", true);
        return "";
    }

	
	/**
	 * Runs once per GNSS fix. The checks run in this order: accuracy, zero coordinates, then a
	 * repeat of the last accepted fix. Any failure returns early and leaves latitude, longitude
	 * and pendingSend unchanged.
	 */
	public static String _gps_locationchanged(LocationWrapper location) throws Exception {
		String valortraducido;
		// Example: a configured 5 becomes 0, so no fix is filtered, while a configured 50 is kept.
		if (_gps_precision < 10) _gps_precision = 0;

		// 🔎 Filtrar por precisión
		if (location.getAccuracyValid() && location.getAccuracy() > _gps_precision && _gps_precision > 0) {
			valortraducido = traductor._translate(processBA, "location_discarded_low_accuracy");
			_agregarlog(valortraducido+" " + BA.NumberToString(location.getAccuracy()) + " m");
			return "";
		}

		newLat = location.getLatitude();
		newLon = location.getLongitude();
		// 🔑 Validación mínima
		if (newLat == 0.0 || newLon == 0.0) {
			// Coordenadas inválidas — NO enviar
			Common.CallSubDelayed2(processBA, main.getObject(), "ActualizarEstadoEsperandoGPS", true);
			return "";
		}

		// The comparison is exact, so a fix that differs only in the last decimal digit counts as
		// new.
		if (lastSentLat == newLat && lastSentLon == newLon) {
			valortraducido = traductor._translate(processBA, "location_discarded_duplicate");
			_agregarlog(valortraducido);
			return "";
		}

		// 🔥 Se acepta → entonces sí actualizas las variables globales
		latitude = newLat;
		longitude = newLon;

		// Altitude, speed and bearing keep their previous values when the fix does not carry them.
		if (location.getAltitudeValid())
			altitude = location.getAltitude();

		// Converts m/s to km/h by multiplying by 3.6; for example, 5 m/s becomes 18 km/h.
		if (location.getSpeedValid())
			speed = (float) (location.getSpeed() * 3.6); // km/h

		// This is the device clock, not the fix time, and it is what gets posted as hora_gps.
		lastFixTime = DateTime.getNow();

		if (location.getBearingValid())
			bearing = location.getBearing();

		// Uses the current time when the fix carries no timestamp.
		if (location.getTime() > 0)
			_fecha_gps = DateTime.Date(location.getTime()) + " " + DateTime.Time(location.getTime());
		else
			_fecha_gps = DateTime.Date(DateTime.getNow()) + " " + DateTime.Time(DateTime.getNow());
		// 🔥 Calcular distancia y rumbo desde el último enviado
		if (lastSentLat != 0.0 && lastSentLon != 0.0) {
			pendingSend = true;
			Common.CallSubDelayed2(processBA, main.getObject(), "ActualizarEstadoEsperandoGPS", false);
			// Calcular distancia en metros entre la última posición enviada y la nueva
			LocationWrapper loc1 = new LocationWrapper();
			// Rebuilds the previous accepted point as a Location from its text coordinates, so
			// that DistanceTo and BearingTo can measure against it.
			loc1.Initialize2(BA.NumberToString(lastSentLat), BA.NumberToString(lastSentLon));	
			distance = location.DistanceTo(loc1.getObject());
			// Si DistanceTo da 0 o menos, usar fallback Haversine
			if (distance <= 0) {
				try {
					// If the Haversine fallback throws, the error is logged and distance keeps the
					// value DistanceTo returned.
					distance = (float) distanceMeters(latitude, longitude, lastSentLat, lastSentLon);
				} catch (Exception e) {
					processBA.setLastException(e);
					Common.LogImpl("64522044", BA.ObjectToString(Common.LastException(processBA)), 0);
				}
			}

			// The bearing is computed from the previous point toward the new fix, in degrees. It
			// overwrites any bearing reported by the fix itself.
			bearing = loc1.BearingTo(location.getObject()); // grados

			// Guardar como último enviado
			lastSentLat = latitude;
			lastSentLon = longitude;
		} else {
			// Primera posición aceptada: todavía no hay una anterior enviada, así que no hay
			// distancia recorrida y el rumbo no se recalcula
			pendingSend = true;
			Common.CallSubDelayed2(processBA, main.getObject(), "ActualizarEstadoEsperandoGPS", false);

			// The first accepted fix has no start point, so its distance is 0.
			distance = 0;

			// Guardar como último enviado
			lastSentLat = latitude;
			lastSentLon = longitude;
		}
		return "";
	}
	/**
	 * Handles the replies for all three job names. switchObjectToInt maps GPSConfig,
	 * Guardar_Bateria and EnvioGPS to 0, 1 and 2 by position, and any other name goes to the
	 * default branch. Failed requests are logged in the outer else branch.
	 */
	public static String _jobdone(httpjob _job) throws Exception {
		try {

			if (_job._success) {
				switch (BA.switchObjectToInt(_job._jobname, "GPSConfig", "Guardar_Bateria", "EnvioGPS")) {
					case 0: {
						try {
							// --- Parsear el JSON recibido ---
							JSONParser parser = new JSONParser();
							parser.Initialize(_job._getstring());
							// Expects a top-level JSON object; any other reply throws into the
							// catch below and leaves _gps_precision unchanged.
							Map data = parser.NextObject();

							// --- Verificar si hubo error en el servidor ---
							if (data.ContainsKey("estado") && data.Get("estado").equals("error")) {
								Common.LogImpl("64784143", "🚨 Error al obtener configuración GPS: " + BA.ObjectToString(data.Get("mensaje")), 0);
								String valortraducido;
								valortraducido = traductor._translate(processBA, "gps_config_error");
								_agregarlog(valortraducido);

								// Usar valores predeterminados como respaldo
								_gps_precision = 50; // 50 metros por defecto

								Common.LogImpl("64784151", "⚠ Usando valores predeterminados para el GPS", 0);
								valortraducido = traductor._translate(processBA, "gps_using_default_values");
								_agregarlog(valortraducido);
							}
							// --- Respuesta esperada normal ---
							else if (data.ContainsKey("ter_gps_presicion")) {
								// The cast truncates, so 25.7 becomes 25; a value below 10 is
								// later treated as 0, which disables filtering.
								_gps_precision = (int) (BA.ObjectToNumber(data.Get("ter_gps_presicion")));
								String valortraducido;
								valortraducido = traductor._translate(processBA, "gps_precision_received");
								_agregarlog(valortraducido+" " + BA.NumberToString(_gps_precision));
							}
							// --- Respuesta inesperada del servidor ---
							else {
								String valortraducido;
								valortraducido = traductor._translate(processBA, "gps_precision_not_found");
								_agregarlog(valortraducido);
							}
						} catch (Exception e) {
							processBA.setLastException(e);
							Common.LogImpl("64784189", "❌ Error procesando la respuesta del servidor: " + Common.LastException(processBA).getMessage(), 0);

							// Informar en log visible
							String valortraducido;
							valortraducido = traductor._translate(processBA, "server_response_error");
							_agregarlog(valortraducido);
						}
						break;
					}
					case 1: {
						// Only logs the reply; no state depends on it.
						if (_job._success) {
							Common.LogImpl("64784196", "✅ Datos de batería enviados: " + _job._getstring(), 0);
						} else {
							Common.LogImpl("64784198", "❌ Error al enviar batería: " + _job._errormessage, 0);
						}
						break;
					}

					case 2:
						try {
							if (_job._success) {
								Common.LogImpl("64784204", "\ud83d\udce5 Respuesta del servidor: " + _job._getstring(), 0);
							} else {
								Common.LogImpl("64784207", "\u274c Error HTTP: " + _job._errormessage, 0);
							}
						} catch (Exception e) {
							processBA.setLastException(e);
							Common.LogImpl("64784211", "\u274c Excepci\u00f3n al procesar JobDone: " + Common.LastException(processBA).getMessage(), 0);
						}
						break;
					default:
					{
						Common.LogImpl("64784215", "⚠ Dato desconocido recibido: " + _job._jobname, 0);
						break;
					}
				}
			} else {
				Common.LogImpl("64784219", "❌ Error en la solicitud (" + _job._jobname + "): " + _job._errormessage, 0);
				String errReq;
				errReq = traductor._translate(processBA, "request_error_prefix");
				_agregarlog(errReq + " (" + _job._jobname + "): " + _job._errormessage);
			}
		} catch (Exception e) {
			processBA.setLastException(e);
			Common.LogImpl("64784225", "🚨 Error crítico en JobDone: " + Common.LastException(processBA).getMessage(), 0);
		}
		// Runs after both branches and after any caught exception, so every finished job is
		// released exactly here.
		_job._release();
		return "";
	}

	/**
	 * Only stores the values; sending waits for the battery timer, so a posted level can be up to
	 * one interval old.
	 */
	public static String _pe_batterychanged(int currentLevel, int maxLevel, boolean isCharging, IntentWrapper intent) throws Exception {
		batteryLevel = currentLevel;
		batteryScale = maxLevel;
		charging = isCharging;
		return "";
	}

	// 🔥 Process Globals
	public static String _process_globals() throws Exception {
		gnss = new GNSS(); // Inicialización del GPS
		lastSentLat = 0.0;
		lastSentLon = 0.0;
		terminalKey = "";
		userId = 0;
		_gps_precision = 0;
		sendTimer = new Timer();
        latitude = 0.0;
		longitude = 0.0;
        newLat = 0.0;
        newLon = 0.0;
		altitude = 0.0;
		speed = 0.0f;
		bearing = 0.0f;
		distance = 0.0f;
		_fecha_gps = "";
		pendingSend = false;
		phoneEvents = new PhoneEvents();
		batteryLevel = 0;
		batteryScale = 0;
		charging = false;
		lastFixTime = 0; // Inicializar la hora del último fix en 0
        batteryTimer = new Timer();
        return "";
	}

	// 🔥 Service Create
	public static String _service_create() throws Exception {
		try {
			
			// --- Inicializar GPS ---
			if (gnss.IsInitialized() == false) {
				gnss.Initialize("GPS");
			}
			String valortraducido;
			valortraducido = traductor._translate(processBA, "gps_service_started");
			_agregarlog(valortraducido);
			
			Common.LogImpl("63932171", "🛰️ Servicio GPS iniciado correctamente", 0);
		} catch (Exception e) {
			processBA.setLastException(e);
			Common.LogImpl("63932174", "❌ Error en Service_Create: " + Common.LastException(processBA).getMessage(), 0);
			String valortraducido;
			valortraducido = traductor._translate(processBA, "gps_service_error");
			_agregarlog(valortraducido);
		}
		// --- Escuchar cambios de batería ---
		Phone.PhoneId pi = new Phone.PhoneId();
		phoneEvents = new PhoneEvents();
	    phoneEvents.InitializeWithPhoneState(processBA, "PE", pi);
		// 600000 ms is 10 minutes, raised as _timerbateria_tick; the first battery post happens
		// only at the first tick.
		batteryTimer.Initialize(processBA, "timerBateria", 600000);
		batteryTimer.setEnabled(true);
		createNotificationChannel(); // 🔥 Crear canal aquí

		// 10000 ms gives one _timerenvio_tick every 10 seconds, which caps location posts at one
		// per tick.
		sendTimer.Initialize(processBA, "TimerEnvio", 10000);
		sendTimer.setEnabled(true);

		return "";
	}

	// 🔥 Service Destroy
	public static String _service_destroy() throws Exception {
		gnss.Stop(); // Detener GPS si se destruye el servicio
		phoneEvents.StopListening();
		batteryTimer.setEnabled(false);
		sendTimer.setEnabled(false);

		return "";
	}



	/**
	 * Runs for every start request. The service goes foreground first; GNSS starts only when fine
	 * location permission is granted and GPS is enabled. Otherwise it shows toasts and returns
	 * while still in the foreground, with no location updates.
	 */
	public static String _service_start(IntentWrapper startingIntent) throws Exception {
		try {
			// 🔥 Crear notificación persistente y hacerlo foreground
			 mostCurrent._service.AutomaticForegroundMode = 3;
			 mostCurrent._service.StartForeground(1, servicegps.createNotification("GPS Tracker", "Seguimiento Gps.").getObject());

			// Verificar permisos
			RuntimePermissions p = new RuntimePermissions();
            String valortraducido;
			if (!p.Check("android.permission.ACCESS_FINE_LOCATION")) {
                valortraducido = traductor._translate(processBA, "location_permission_request");
                _agregarlog(valortraducido );
				valortraducido = traductor._translate(processBA, "location_permission_missing");
            	Common.ToastMessageShow(BA.ObjectToCharSequence(valortraducido), true);
				return "";
			} else { 
					if (!gnss.getGPSEnabled()) {
					valortraducido = traductor._translate(processBA, "gps_activation_request");
					Common.ToastMessageShow(BA.ObjectToCharSequence(valortraducido), true);
					valortraducido = traductor._translate(processBA, "enable_gps_tracking");
       				Common.ToastMessageShow(BA.ObjectToCharSequence(valortraducido), true);
    
						}else{
						// Requests updates at least 2000 ms and 10 m apart, per the GNSS Start
						// parameters.
						gnss.Start(processBA, 2000, 10);
						valortraducido = traductor._translate(processBA, "enable_gps_tracking");
						_agregarlog(valortraducido);
					}
			}

		} catch (Exception e) {
			processBA.setLastException(e);
			String valortraducido;
			valortraducido = traductor._translate(processBA, "gps_service_start_error");
			_agregarlog(valortraducido);
			Common.LogImpl("64063264", "Error en al iniciar servicio: " + Common.LastException(processBA).getMessage(), 0);
		}
		return "";
	}
	/**
	 * The value is read at post time, so it must be set before _gps_iniciar or the timers post.
	 */
	public static String _setidusuario(int newIduser) throws Exception {
		userId = newIduser;
		return "";
	}
	/**
	 * _gps_iniciar sends whatever key is set at the moment it is called.
	 */
	public static String _setkeyterm(String newKeyterm) throws Exception {
		terminalKey = newKeyterm;
		return "";
	}
	// 🔥 Timer Batería
	public static String _timerbateria_tick() throws Exception {
    sendBatteryData();
    return "";
	}
	
	/**
	 * Posts only the latest accepted fix. Example: fixes accepted at 2, 4 and 6 seconds lead to
	 * one post at the 10-second tick carrying the 6-second fix, whose distance is measured from
	 * the 4-second fix because lastSentLat/Lon move on each acceptance.
	 */
	public static String _timerenvio_tick() throws Exception {
		if (pendingSend){
			
			String valortraducido;
			valortraducido = traductor._translate(processBA, "location_sending_coords");
        	_agregarlog(valortraducido + " " + BA.NumberToString(latitude) + ", Longitud: " + BA.NumberToString(longitude));
			
			sendLocation(latitude, longitude, altitude, speed, bearing,distance, _fecha_gps, terminalKey, BA.NumberToString(userId));
            // The flag is cleared only after sendLocation returns; if it throws, the flag stays
            // set and the next tick tries again.
            pendingSend = false;
		}
		return "";
	}
	/**
	 * Returning null means the service cannot be bound and is used only through start requests.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	/**
	 * Starts this service from a broadcast, putting the received intent in the
	 * "b4a_internal_intent" extra so the start handling can read it back.
	 */
	public static class servicegps_BR extends  BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			BA.LogInfo("** Receiver (servicegps) OnReceive **");
			android.content.Intent in = new android.content.Intent(context, servicegps.class);
			if (intent != null)
				in.putExtra("b4a_internal_intent", intent);
			ServiceHelper.StarterHelper.startServiceFromReceiver
					(context, in, false, BA.class);
		}

	}
	public Common __c = null;
	/**
	 * The live instance, set in onCreate and cleared in onDestroy; _service_start reaches _service
	 * through it, so it only works while the service exists.
	 */
	static servicegps mostCurrent;
	/**
	 * One per process, built on the first onCreate and reused when the service is recreated.
	 */
	public static BA processBA;
	private ServiceHelper _service;

    @Override
    public void onCreate() {
        super.onCreate();
        mostCurrent = this;
        // Only the first creation in the process builds processBA, runs main's
        // initializeProcessGlobals through reflection and loads the sub map; later creations reuse
        // them.
        if (processBA == null) {
            processBA = new BA(this, null, null, "ar.com.velvitor.gps", "ar.com.velvitor.gps.servicegps");
            if (BA.isShellModeRuntimeCheck(processBA)) {
                processBA.raiseEvent2(null, true, "SHELL", false);
            }
            try {
                // Failing to run the process globals is rethrown and ends creation.
                Class.forName(BA.applicationContext.getPackageName() + ".main").getMethod("initializeProcessGlobals").invoke(null, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Builds the name-to-Method map that raiseEvent and handleStart use to find subs such
            // as service_start.
            processBA.loadHtSubs(this.getClass());
            ServiceHelper.init();
        }
        _service = new ServiceHelper(this);
        processBA.service = this;
        if (BA.isShellModeRuntimeCheck(processBA)) {
            processBA.raiseEvent2(null, true, "CREATE", true, "ar.com.velvitor.gps.servicegps", processBA, _service, Common.Density);
        }
        // service_create is raised here only when the starter allows it; otherwise the runnable
        // queued in onStartCommand raises it.
        if (ServiceHelper.StarterHelper.startFromServiceCreate(processBA, true)) {
            processBA.setActivityPaused(false);
            BA.LogInfo("*** Service (servicegps) Create ***");
            processBA.raiseEvent(null, "service_create");
        }
        processBA.runHook("oncreate", this, null);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The older start callback delegates to onStartCommand, so both entry points follow one
        // path.
        onStartCommand(intent, 0, 0);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // When the starter is ready, the start runnable is handed to it; otherwise a runnable is
        // queued that raises service_create before handleStart, so _service_create always runs
        // before _service_start.
        if (ServiceHelper.StarterHelper.onStartCommand(processBA, new Runnable() {
            public void run() {
                handleStart(intent);
            }
        }));
        else {
            ServiceHelper.StarterHelper.addWaitForLayout(new Runnable() {
                public void run() {
                    processBA.setActivityPaused(false);
                    BA.LogInfo("** Service (servicegps) Create **");
                    processBA.raiseEvent(null, "service_create");
                    handleStart(intent);
                    ServiceHelper.StarterHelper.removeWaitForLayout();
                }
            });
        }
        processBA.runHook("onstartcommand", this, new Object[] {intent, flags, startId});
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // it is started again.
        return Service.START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    private void handleStart(Intent intent) {
        BA.LogInfo("** Service (servicegps) Start **");
        // If service_start is not in the map, nothing is raised; the wrapped intent is passed only
        // when that sub declares a parameter.
        Method startEvent = processBA.htSubs.get("service_start");
        if (startEvent != null) {
            if (startEvent.getParameterTypes().length > 0) {
                IntentWrapper iw = ServiceHelper.StarterHelper.handleStartIntent(intent, _service, processBA);
                processBA.raiseEvent(null, "service_start", iw);
            } else {
                processBA.raiseEvent(null, "service_start");
            }
        }
    }
    @Override
    public void onTimeout(int startId) {
    	BA.LogInfo("** Service (servicegps) Timeout **");
        // The start id is passed in a map under "StartId" with the service_timeout event.
        Map m = new Map();
        m.Initialize();
        m.Put("StartId", startId);
        processBA.raiseEvent(null, "service_timeout", m);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        BA.LogInfo("** Service (servicegps) Destroy **");
		// service_destroy is raised before the service and mostCurrent are cleared, so
		// _service_destroy still sees live references; processBA itself is kept.
		processBA.raiseEvent(null, "service_destroy");
        processBA.service = null;
		mostCurrent = null;
        processBA.setActivityPaused(true);
        processBA.runHook("ondestroy", this, null);
    }

public ar.com.velvitor.gps.main _main = null;
public ar.com.velvitor.gps.logsmanager _logsmanager = null;
public ar.com.velvitor.gps.traductor _traductor = null;
public ar.com.velvitor.gps.gpssync _gpssync = null;
public ar.com.velvitor.gps.httputils2service _httputils2service = null;
}
