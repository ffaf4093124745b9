/*
 * Drives the app's entry screen from startup to the launch of a working module. onCreate calls
 * Load, which may first run an MCP check and then an update check, and then either resumes a
 * stored user hash or waits for credentials. A login goes through SyncUser, which is an online
 * user fetch (or an offline lookup), then profile selection (directly or through the "catalog"
 * screen and onActivityResult), then StartModule. StartModule picks a module, runs a second MCP
 * check, then DoBeforeStart, which schedules alarms and services before the module's intent starts
 * and this activity finishes. State passes between the steps through Globals (hash, profile id)
 * and shared-preference keys such as "ProfileId".
 */
package at.selteria.icm5.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.selteria.icm5.R;
import at.selteria.icm5.base.F5BaseActivity;
import at.selteria.icm5.classes.F5Return;
import at.selteria.icm5.classes.MCP;
import at.selteria.icm5.classes.Module;
import at.selteria.icm5.classes.OfflineProfile;
import at.selteria.icm5.data.DbHelper;
import at.selteria.icm5.data.ProfileData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.data.UserData;
import at.selteria.icm5.functions.DF;
import at.selteria.icm5.functions.Functions;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.functions.LH;
import at.selteria.icm5.functions.NotificationHelper;
import at.selteria.icm5.functions.Parameter;
import at.selteria.icm5.functions.Updater;
import at.selteria.icm5.global.Codes;
import at.selteria.icm5.global.Globals;
import at.selteria.icm5.interfaces.IOnCallback;
import at.selteria.icm5.interfaces.IOnPromptCallback;
import at.selteria.icm5.receivers.CheckPhoneStatusReceiver;
import at.selteria.icm5.receivers.LogfileUploadReceiver;
import at.selteria.icm5.receivers.UploadReceiver;
import at.selteria.icm5.services.ExternalNFCReaderService;
import at.selteria.icm5.services.FirebaseInstanceService;
import at.selteria.icm5.services.StatusService;
import at.selteria.icm5.sync.MultiSyncer;
import at.selteria.icm5.sync.SyncParameter;
import at.selteria.icm5.sync.Syncer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.hypertrack.hyperlog.HyperLog;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONObject;

public class Login extends F5BaseActivity implements TextView.OnEditorActionListener {

  /**
   * Each value picks the toast text shown by LoginFailed; a value not matched there falls back to
   * the unknown-error string.
   */
  private enum LOGIN_FAILED {
    NO_CONNECTION, NO_PROFILES, ERROR_FROM_SERVICE, UNKOWN
  }

  /**
   * showLoading and hideLoading swap these two layouts, so the input form and the wait indicator
   * are never shown together.
   */
  private LinearLayout layoutInputs, layoutWait;
  private Button login;
  private EditText txtUser;
  private EditText txtPwd;
  /**
   * Holds the activity itself, which is why later code can cast it to Activity to find views or
   * call finish.
   */
  private Context context;
  /**
   * Created in onCreate; onActivityResult offers every result to it before its own handling.
   */
  private Updater updater;
  /**
   * Counts taps on the logo; it resets to 0 on reaching 10, so every tenth tap switches the
   * server.
   */
  private int imgViewClickCount = 0;
  private ImageView imgView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    Log.d("ICM5", "Login/onCreate");

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_login);

    hideLoading();

    context = this;

    layoutInputs = findViewById(R.id.layout_inputs);
    layoutWait = findViewById(R.id.layout_wait);
    login = findViewById(R.id.login_button);
    imgView = findViewById(R.id.imageView);
    txtUser = findViewById(R.id.login_text);
    txtPwd = findViewById(R.id.password_text);

    login.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        LoginUser(v);
      }
    });

    txtUser.setOnEditorActionListener(this);
    txtPwd.setOnEditorActionListener(this);

    NotificationHelper.setupDefaultChannel(this); // android >O notification channels
    // Runs before Load, because Load and initBaseMCP read Globals values such as
    // Globals.ServerSetting.MCP_URL.
    Globals.init(this);

    updater = new Updater(this);

    // CARGO PUEDEN ESTAR LAS MCP CHEQUEADAS O NO
    if(Functions.getSharedBoolean(context, "mcpChecked", false)) {
      // A stored "mcpChecked" of true skips the check and goes straight to the update check; a
      // missing flag reads as false, so the check runs first.
      Load(false);
    } else {
      Load(true);
    }
  }

  // PREPARA PARA CHEQUEAR LAS MCPS
  private void initBaseMCP(MCP mcp) {
    // Shared by Load and StartModule(module, true), so both checks show the same URL and the same
    // four German user messages.
    mcp.setMCPUrl(Globals.ServerSetting.MCP_URL);
    mcp.setTextApprovalBlocked("Ihr Gerät ist gesperr, die Anwendung wird beendet");
    mcp.setTextApprovalPending("Ihr Gerät muss freigeschaltet werden, PIN: %s");
    mcp.setTextModelwarning("Achtung, ihr Gerät ist nicht unterstützt, die Verwendung der Applikation erfolgt auf eigene Gefahr.");
    mcp.setTextModelNotOk("Achtung, ihr Gerät ist nicht unterstützt, die Applikation wird jetzt beendet.");
  }

  // CARGA LA ACTIVITY
  public void Load(boolean checkMcp) {

    // Read on every call; when the check path later calls Load(false), the hash is read again at
    // that point.
    final String hash = Functions.getSharedUserHash(context);

    // CHEQUEO DE MCPS
    if(checkMcp) {

      showLoading();
      MCP mcp = new MCP(context);
      initBaseMCP(mcp);

      // Only hides the wait indicator; whether the flow goes on is decided by the IOnAction
      // callbacks below.
      mcp.setOnWebRequestDone(new MCP.IOnWebRequestDone() {

        @Override
        public void onWebRequestDone() {
          Login.this.hideLoading();
        }

      });

      // onContinue and onConnectionError both go on with Load(false), so a failed check does not
      // block the login; onExitApplication closes the screen, and the other actions are ignored
      // here.
      mcp.setOnAction(new MCP.IOnAction() {

        @Override
        public void onLogin(JSONObject additional) {
        }

        @Override
        public void onClearAppData()  {
        }

        @Override
        public void onConfigChange(JSONObject config)  {
        }

        @Override
        public void onExitApplication() {
          ((Activity)context).finish();
        }
        @Override
        public void onContinue() {
          Login.this.hideLoading();
          Login.this.Load(false);
        }

        @Override
        public void onConnectionError(final String error) {
          Login.this.hideLoading();
          Login.this.Load(false);
        }

      });

      mcp.check();

    } else {

      // SE EJECUTA CUANDO YA TERMINO CON LAS MCPS
      showLoading();
      // The callback ignores its args and goes on with the same logic whatever the update check
      // reports.
      updater.checkForUpdate(new IOnCallback() {

        @Override
        public void onCallback(Object... args) {

          Login.this.hideLoading();

          // SI NO HAY HASH DE USUARIO SOLAMENTE MOSTRAMOS EL FORM DE LOGIN
          if (!hash.equalsIgnoreCase("")) {

            // TENEMOS USUARIO LOGUEADO LO PASAMOS PARA SINCRONIZAR
            Globals.setHash(hash);

            // A stored ProfileId of 0 means no profile has been chosen yet, so SyncUser fetches
            // the user and profiles; otherwise the profile is restored into Globals and a module
            // is picked directly.
            long profileId = Functions.getSharedLong(Login.this.context, "ProfileId");
            if (profileId == 0) {
              Login.this.SyncUser();
            } else {
              Globals.setProfileId(profileId, Login.this.context);
              Login.this.StartModule();
            }

          } else {

            // 10 TOQUES EN LA IMAGEN CAMBIAN EL SERVIDOR
            imgView.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                imgViewClickCount++;
                if(imgViewClickCount == 10) {
                  imgViewClickCount = 0;
                  String newSetting = Globals.changeServerSetting(context);
                  Log.d("ICM5", "Login/imgView: CHANGED SERVER SETTINGS TO '" + newSetting + "'");
                  String message = String.format(context.getResources().getString(R.string.server_switch), Globals.getSSString(context, newSetting));
                  Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
              }
            });
          }
        }
      });
    }
  }

  // EN CASO DE RECIBIR UN RETURN DE OTRA ACTIVITY LO RECIBIMOS
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Only results the updater does not consume reach the switch. CLOSE_ALL reloads without a
    // check, CATALOG_CHOOSEN takes the picked profile from the parameter store by the
    // "parameterId" extra, and any other code just shows the form again.
    if (updater == null || !updater.handleActivityResult(requestCode, resultCode, data)) {

      if (resultCode == Codes.CLOSE_ALL) {
        Load(false);
      } else if (resultCode == Codes.CATALOG_CHOOSEN) {
        Object oReturn = Parameter.GetParameter(data.getStringExtra("parameterId"));
        // The instanceof test also rejects a null lookup result, so no profile is set and no
        // module starts in that case.
        if(oReturn instanceof ProfileData) {
          SetProfile((ProfileData)oReturn);
          StartModule();
        }
      } else {
        hideLoading();
      }
    }
  }

  // OCULTA FORM DE LOGIN MOSTRAMOS CARGANDO
  public void showLoading() {
    // imageLoading may be absent from the layout, hence the null test before it is shown.
    login.setVisibility(View.GONE);
    layoutInputs.setVisibility(View.GONE);
    View imgLoading = findViewById(R.id.imageLoading);
    if(imgLoading != null) imgLoading.setVisibility(View.VISIBLE);
    layoutWait.setVisibility(View.VISIBLE);
  }

  //MUESTRA FORM DE LOGIN
  public void hideLoading() {
    // Any exception, for example from a view field that is still unassigned, is swallowed, so this
    // call never throws.
    try {

      View imgLoading = findViewById(R.id.imageLoading);
      if(imgLoading != null) imgLoading.setVisibility(View.GONE);
      layoutWait.setVisibility(View.GONE);
      login.setVisibility(View.VISIBLE);
      layoutInputs.setVisibility(View.VISIBLE);

    } catch(Exception ex) {}
  }

  // LLAMA AL LOGIN, MOSTRANDO CARGANDO
  public void SyncUser() {

    // Connectivity decides the route: online users are checked by the server, and offline users
    // only against locally stored data.
    if (Functions.isOnline(context)) {

      showLoading();
      SyncParameter oParam = new SyncParameter();

      // On error the form comes back and the server response is passed on, so LoginFailed can tell
      // a credential rejection from other failures.
      Syncer.GetUser(context, oParam, new Syncer.OnCallback() {

        @Override
        public void onCallback(F5Return oReturn) {

          if (oReturn.isError()) {

            hideLoading();
            LoginFailed(LOGIN_FAILED.ERROR_FROM_SERVICE, oReturn.getResponse());

          } else {
            LoginOk();
          }

        }
      });

    } else {
      OfflineLogin();
    }
  }

  // LOGIN DE TERMINALES SIN CONEXION
  protected void OfflineLogin() {

    // The offline login works only when the hash matches a stored user with exactly one profile
    // that has at least one module. For example, two stored profiles give the offline error even
    // if both have modules.
    UserData user = UserData.getUser(context, Globals.getHash());

    if (user != null) {

      Vector<OfflineProfile> profiles = user.getProfiles(context);
      if (profiles.size() == 1) {

        OfflineProfile profile = profiles.get(0);
        if (profile.getModules().size() > 0) {

          // Saves the same keys a normal login leaves behind, so the next start resumes through
          // Load without needing a connection.
          Functions.setSharedString(context, "UserHash", Globals.getHash());
          Functions.setSharedString(context, "UserId", user.getId().toString());
          Functions.setSharedLong(context, "ProfileId", profile.getId());
          Functions.setSharedString(context, "ProfileName", profile.getName());
          Functions.setSharedString(context, "Username", (String) user.getValue("username"));
          Globals.setProfileId(profile.getId(), context);
          // Starts the first listed module of the profile, with the MCP check.
          StartModule((String) profile.getModules().get(0), true);

        } else {
          LoginFailed(LOGIN_FAILED.NO_CONNECTION);
        }

      } else {
        LoginFailed(LOGIN_FAILED.NO_CONNECTION);
      }
    } else {
      LoginFailed(LOGIN_FAILED.NO_CONNECTION);
    }
  }

  // SI EL LOGIN ES SATISFACTORIO
  protected void LoginOk() {

    // An online login leads to one of three outcomes: no profiles is an error, exactly one is
    // applied at once, and several open the "catalog" picker, whose choice comes back through
    // onActivityResult as CATALOG_CHOOSEN.
    int nrProfiles = ProfileData.Count(context);

    if (nrProfiles < 1) {

      LoginFailed(LOGIN_FAILED.NO_PROFILES);

    } else if (nrProfiles > 1) {

      String param = Parameter.SetParameter("profiles");
      Interface.StartIntent("catalog", context, param);

    } else if (nrProfiles == 1) {

      SetProfile(ProfileData.Get(context));
      StartModule();
    }
  }

  // SI EL LOGIN FALLA
  protected void LoginFailed(LOGIN_FAILED reason) {
    LoginFailed(reason, "");
  }

  // SI EL LOGIN FALLA
  protected void LoginFailed(LOGIN_FAILED reason, String errorResponse) {

    // Starts from the unknown-error text. For service errors the response is lower-cased first, so
    // "Authentification Failed" and "authentification failed" both give the wrong-user message;
    // any other response, such as "timeout", is put into the login_failed_server format.
    String errorMessage = getResources().getString(R.string.login_failed_unknown);

    if (reason == LOGIN_FAILED.NO_CONNECTION) {
      errorMessage = getResources().getString(R.string.login_failed_offline);
    } else if (reason == LOGIN_FAILED.NO_PROFILES) {
      errorMessage = getResources().getString(R.string.login_failed_profile);
    } else if (reason == LOGIN_FAILED.ERROR_FROM_SERVICE) {

      if(errorResponse != null && errorResponse.toLowerCase().contains("authentification failed")) {
        errorMessage = getResources().getString(R.string.login_failed_wronguser);
      } else {
        errorMessage = String.format(getResources().getString(R.string.login_failed_server), errorResponse);
      }
    }

    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();

    // Shows the inputs again, then wipes every entry in the default shared preferences and resets
    // the hash, so the next attempt starts with no stored user.
    login.setVisibility(View.VISIBLE);
    (((Activity) context).findViewById(R.id.login_text)).setVisibility(View.VISIBLE);
    (((Activity) context).findViewById(R.id.password_text)).setVisibility(View.VISIBLE);

    SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
    preferences.clear();
    preferences.commit();

    Globals.setHash("");

    hideLoading();
  }

  // SETEA EL PROFILE
  protected void SetProfile(ProfileData oProfile) {
    // The stored ProfileId is what Load checks on the next start to skip the user sync.
    Functions.setSharedLong(context, "ProfileId", oProfile.getId());
    Functions.setSharedString(context, "ProfileName", oProfile.getTitle());
    Globals.setProfileId(oProfile.getId(), context);
  }

  // PREPARA ALARMAS Y SERVICIOS ANTES DE ARRANCAR EL MODULO
  protected void DoBeforeStart(IOnCallback oCallback) {

    showLoading();

    // The Firebase token is fetched and registered on every pass through here.
    String token = FirebaseInstanceId.getInstance().getToken();

    FirebaseInstanceService.registerFcmId(token, context);
    // The file is named after Activity's simple name, "Activity", so it is separate from the
    // default preferences and survives the clear in LoginFailed.
    SharedPreferences settings = getSharedPreferences(Activity.class.getSimpleName(), Context.MODE_PRIVATE);
    String lastVersion = settings.getString("LastVersion", "");

    // After a version change the stored sync state is dropped. A first run (empty LastVersion)
    // goes straight on; otherwise the user is fetched again first. afterVersionChangedSync saves
    // the version and re-enters this method, where the versions now match, so oCallback fires only
    // from the else branch.
    if (!Globals.getVersion().equals(lastVersion)) {

      DbHelper.ClearLastSync(context);

      if (lastVersion.equals("")) {

        afterVersionChangedSync(oCallback);

      } else {

        showLoading();
        Syncer.GetUser(context, new SyncParameter(), new Syncer.OnCallback() {

          @Override
          public void onCallback(F5Return oReturn) {
            hideLoading();
            if (oReturn.isError()) {
              LoginFailed(LOGIN_FAILED.ERROR_FROM_SERVICE, oReturn.getResponse());
            } else {
              afterVersionChangedSync(oCallback);
            }
          }
        });
      }
    } else {

      // Clears both busy flags before the upload alarm is armed, so a stale true does not block
      // the new cycle.
      Functions.setSharedBoolean(context, "Uploading", false);
      Functions.setSharedBoolean(context, "nfc_terminal_syncing", false);

      Intent intent = new Intent(context, UploadReceiver.class);
      // Each of the three alarms targets a different receiver class, so request code 0 does not
      // make their PendingIntents collide. FLAG_UPDATE_CURRENT plus setRepeating with a matching
      // PendingIntent replaces an earlier alarm instead of adding another on each login.
      PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      Calendar calendar = Calendar.getInstance();

      am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), Globals.IMAGE_UPLOAD_INTERVALL_MS, sender);
      // Triggers one upload right away instead of waiting for the first alarm.
      UploadReceiver.Upload(context);

      LH.initialize(this);
      HyperLog.i("Login", "logged in");

      Intent intentLog = new Intent(context, LogfileUploadReceiver.class);
      PendingIntent senderLog = PendingIntent.getBroadcast(context, 0, intentLog, PendingIntent.FLAG_UPDATE_CURRENT);
      am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      calendar = Calendar.getInstance();
      am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), Globals.LOG_UPLOAD_INTERVALL_MS, senderLog);

      Intent intentPhoneStatus = new Intent(context, CheckPhoneStatusReceiver.class);
      PendingIntent senderPhoneStatus = PendingIntent.getBroadcast(context, 0, intentPhoneStatus, PendingIntent.FLAG_UPDATE_CURRENT);
      am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      calendar = Calendar.getInstance();
      am.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), Globals.CHECK_PHONE_STATUSINTERVALL_MS, senderPhoneStatus);

      // Both services start before oCallback, so they are running when the module's screen opens.
      startService(new Intent(getBaseContext(), StatusService.class));
      startService(new Intent(getBaseContext(), ExternalNFCReaderService.class));
      LH.writePhoneStatus(context);

      oCallback.onCallback();
    }
  }

  // GUARDA LA VERSION NUEVA Y MUESTRA EL CHANGELOG SI EL PERFIL LO TIENE ACTIVADO
  protected void afterVersionChangedSync(final IOnCallback oCallback) {

    // Hides the inputs while the changelog prompt may be showing.
    login.setVisibility(View.GONE);
    (((Activity) context).findViewById(R.id.login_text)).setVisibility(View.GONE);
    (((Activity) context).findViewById(R.id.password_text)).setVisibility(View.GONE);

    SharedPreferences settings = getSharedPreferences(Activity.class.getSimpleName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    // commit writes synchronously, so the new version is stored before DoBeforeStart runs again
    // and compares it.
    editor.putString("LastVersion", Globals.getVersion());
    editor.commit();

    ProfileKeyData profileChangelog = ProfileKeyData.Get(context, Globals.getProfileId(), "MOBP_CHANGELOG");
    // The prompt appears only when the profile's MOBP_CHANGELOG key is checked. The answer is
    // ignored, and either way the start continues.
    if (profileChangelog.isChecked()) {

      Interface.OpenPrompt(context, context.getResources().getString(R.string.changelog_title),
          context.getResources().getString(R.string.changelog_text), false, new IOnPromptCallback() {
            @Override
            public void onPromptCallback(boolean ok) {
              Login.this.DoBeforeStart(oCallback);
            }
          });

    } else {
      DoBeforeStart(oCallback);
    }
  }

  // ARRANCA EL MEJOR MODULO PARA CONTINUAR
  protected void StartModule() {

    // With no profile id the user is synced first. Only more than two available modules lead to a
    // module start; with two or fewer, Globals.logout is called instead.
    if (Globals.getProfileId() != null && Globals.getProfileId().longValue() != 0L) {

      Vector<Module> modules = Interface.GetAvailableModules(context);

      if (modules.size() > 2) {

        String lastModule = "";
        Boolean moduleFound = false;

        Boolean assignmentsModuleExists = false;
        Boolean omsModuleExists = false;

        for (Module single : modules) {
          String moduleName = single.getIdent();
          if (moduleName.equals("assignments") || moduleName.equals("bookings"))
            assignmentsModuleExists = true;
          if (moduleName.equals("onlinemanager") || moduleName.equals("serviceassignments"))
            omsModuleExists = true;
        }

        // The "assignments" value is compared with today's date in dd.MM.yyyy form. When they
        // differ, an assignments-only sync starts in the background, and its empty callback means
        // the module start does not wait for it.
        String lastRead = Functions.getSharedString(context, "assignments");
        String today = DF.CalendarToString("dd.MM.yyyy");

        if (assignmentsModuleExists && !lastRead.equals(today)) {
          MultiSyncer.syncOnlyAssignments(context, false, new Syncer.OnCallback() {
            @Override
            public void onCallback(F5Return oReturn) {
            }
          });
        }

        if (modules.size() > 0) {

          // The last used module wins if it is still available. "omandservicecalendar" is also
          // accepted when an onlinemanager or serviceassignments module exists, even though it is
          // not in the list itself.
          lastModule = Functions.getSharedString(context, "LastModule");
          for (Module s : modules) {
            if (s.getIdent().equals(lastModule)) {
              moduleFound = true;
            }
          }

          if (!moduleFound && lastModule.equals("omandservicecalendar") && omsModuleExists) {
            moduleFound = true;
          }

          // Otherwise the first module without children is taken. If every module has children,
          // nothing is started.
          if (!moduleFound) {
            for (Module single : modules) {
              if (!single.hasChilds() && !moduleFound) {
                lastModule = single.getIdent();
                moduleFound = true;
              }
            }
          }
          if (moduleFound) {
            StartModule(lastModule, true);
          }
        }
      } else {
        Globals.logout(getContext());
      }
    } else {
      SyncUser();
    }
  }

  // ARRANCA EL MODULO SELECCIONADO
  protected void StartModule(final String module, boolean checkMcp) {

    // The check is sent the username, hash, profile id, and extra JSON with the typed login text
    // and user id. A failure while building that JSON is ignored, and the check runs without it.
    if(checkMcp) {
      MCP mcp = new MCP(context);
      mcp.setUsername(Globals.getUsername(context));
      mcp.setHash(Globals.getHash());
      mcp.setProfile(String.valueOf(Globals.getProfileId()));

      try {
        JSONObject additional = new JSONObject();
        additional.put("login",
            ((EditText) ((Activity) context).findViewById(R.id.login_text)).getText().toString());
        additional.put("userId", Globals.getUserId(context));
        mcp.setAdditional(additional);
      } catch (Exception e) {}

      initBaseMCP(mcp);
      Login.this.showLoading();

      mcp.setOnAction(new MCP.IOnAction() {

        @Override
        public void onLogin(JSONObject additional) {}

        @Override
        public void onClearAppData()  {}

        @Override
        public void onConfigChange(JSONObject config)  {}

        @Override
        public void onExitApplication() {
          Login.this.finish();
        }

        @Override
        public void onContinue() {
          Login.this.hideLoading();
          Login.this.StartModule(module, false);
        }

        @Override
        public void onConnectionError(final String error) {
          Login.this.hideLoading();
          Login.this.StartModule(module, false);
        }
      });

      mcp.check();
    }else {
      // The activity finishes only if Interface.StartIntent reports that it started the module;
      // otherwise the login screen stays open.
      DoBeforeStart(new IOnCallback() {
        @Override
        public void onCallback(Object... args) {
          if (Interface.StartIntent(module, Login.this.context)) {
            ((Activity) context).finish();
          }
        }
      });
    }
  }

  // INICIA LOGIN DE USUARIO
  private void LoginUser(View v) {
    // Only the derived hash from the username and password is kept, in Globals; nothing is written
    // to preferences here. SyncUser then tests it against the server, or against local data when
    // offline.
    Globals.setHash(Functions.GenerateUserHash(txtUser.getText().toString(), txtPwd.getText().toString()));
    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    SyncUser();
  }

  // LECTURA DE INPUTS
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Only the Done action submits; returning false leaves the system's default handling of the
    // action in place.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      LoginUser(v);
    }
    return false;
  }
}
