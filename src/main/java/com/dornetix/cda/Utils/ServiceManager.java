package com.dornetix.cda.Utils;

import android.app.Activity;
import android.content.Intent;

import com.dornetix.cda.Services.ArchivesService;
import com.dornetix.cda.Services.RecordService;
import com.dornetix.cda.Services.RequestService;
import com.dornetix.cda.Services.ShareServerService;
import com.dornetix.cda.Services.TokenRefreshService;
import com.dornetix.cda.Services.UpdateUserStatsService;
import com.dornetix.cda.Services.UpdateUserStatusService;
import com.dornetix.cda.Services.UserSurveysService;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide registry of started services, keyed by ServiceType. It tracks at most one Intent
 * per type, and the LinkedHashMap keeps them in start order.
 */
public class ServiceManager {

	private static ServiceManager instance;

    /**
     * Public and not synchronized. A type is present from the moment this class starts it until
     * stopService or stopAllServices removes it.
     */
    public Map<ServiceType, Intent> runningServices = new LinkedHashMap<>();

    /**
     * Define all service types here
     */
    public enum ServiceType{
        SHARE_SERVER_SERVICE,
        UPDATE_USER_STATUS_SERVICE,
        TOKEN_SERVICE,
        GET_COUNT_SURVEY,
        GET_ARCHIVES,
        GET_VIDEO_ARCHIVES,
        WIDGET_LATEST_ATTACHMENTS,
        WIDGET_LATEST_MEETINGS,
        SYNCH_ALL,
        UPDATE_STATS,
        DELETED_DATA,
        GET_PROFILE_INFO,
        GET_MEETINGS,
        GET_MEETING_DETAIL,
        GET_COMMUNCIATIONS,
        GET_COMMUNCIATIONS_DETAIL,
        LOAD_PRINCIPAL_PICTURES,
        GET_ATTACHMENT_REVISIONS,
        GET_PERSONAL_NOTES,
        RECORD_AUDIO,
        RECORD_AUDIO_RETRY,
        ADD_AUDIO_TO_MEETING_POINT,
        GET_CONVERSATIONS,
        GET_CONVERSATIONS_POLLING,
        GET_CONVERSATIONS_LIST,
        GET_MEETING_MINUTES,
        GET_REPORT_MEETING,
        SEND_POLL_VOTES
    }

    /**
     * Get a ServiceManager instance
     * @return the shared instance
     */
    public synchronized static ServiceManager getInstance() {
        // Synchronized so that two first calls cannot each create an instance. The map itself is
        // not guarded.
        if (instance == null) {
            instance = new ServiceManager();
        }
        return instance;
    }

    /**
     * Creates the intent for a service type, or returns null if it is already running
     * @param activity
     * @param type the Service type
     */
    public Intent createServiceIntent(Activity activity, ServiceType type){
        // Returning null for a running type is what sends startService into its restart branch.
        if(runningServices.containsKey(type)) return null;
        switch (type) {
            case SHARE_SERVER_SERVICE:
                return new Intent(activity, ShareServerService.class);
            case UPDATE_STATS:
                return new Intent(activity, UpdateUserStatsService.class);
            case UPDATE_USER_STATUS_SERVICE:
                return new Intent(activity, UpdateUserStatusService.class);
            case TOKEN_SERVICE:
                return new Intent(activity, TokenRefreshService.class);
            case GET_VIDEO_ARCHIVES:
            case GET_ARCHIVES:
                // Both archive types use one service, and the extra tells it which list to load.
                return new Intent(activity, ArchivesService.class).putExtra("type_archives", type);
            case GET_COUNT_SURVEY:
                return new Intent(activity, UserSurveysService.class);
            case WIDGET_LATEST_ATTACHMENTS:
            case WIDGET_LATEST_MEETINGS:
            case DELETED_DATA:
            case SYNCH_ALL:
            case GET_PROFILE_INFO:
            case GET_MEETINGS:
            case GET_MEETING_DETAIL:
            case GET_COMMUNCIATIONS:
            case GET_COMMUNCIATIONS_DETAIL:
            case LOAD_PRINCIPAL_PICTURES:
            case ADD_AUDIO_TO_MEETING_POINT:
            case GET_ATTACHMENT_REVISIONS:
            case GET_PERSONAL_NOTES:
            case RECORD_AUDIO_RETRY:
            case GET_CONVERSATIONS:
            case GET_CONVERSATIONS_POLLING:
            case GET_CONVERSATIONS_LIST:
            case GET_MEETING_MINUTES:
            case GET_REPORT_MEETING:
            case SEND_POLL_VOTES:
                // Every type in this group goes to RequestService, which receives the type in the
                // "CommandService" extra.
                return new Intent(activity, RequestService.class).putExtra("CommandService", type);
            case RECORD_AUDIO:
                return new Intent(activity, RecordService.class);
            // Every current constant has a case. A new constant without one gets null here, and
            // startService then does nothing.
            default:
                return null;
        }
    }

    /**
     * If service is running stops and starts a new one
     * @param activity
     * @param type
     */
    public void restartService(Activity activity, ServiceType type){
        // Stop must come first: it removes the entry, so startService builds a fresh intent
        // instead of looping back into a restart.
        stopService(activity, type);
        startService(activity, type);
    }

    /**
     * Starts a service with a given intent, restarting it if it is already running
     * @param activity
     * @param intent
     * @param type
     */
    public void startServiceWithIntent(Activity activity, Intent intent, ServiceType type){
        // A null intent for a type that is not running is ignored.
        if(intent != null && !runningServices.containsKey(type)){
            runningServices.put(type, intent);
            activity.startService(intent);
        }else if(runningServices.containsKey(type)){
            // The restart rebuilds the intent from type alone, so extras on the passed intent are
            // not applied again.
            restartService(activity, type);
        }
    }

    /**
     * Start a service. Restarts it if service type chosen is already running
     * @param activity
     * @param type the Service type
     */
    public void startService(Activity activity, ServiceType type){
        Intent intent = createServiceIntent(activity, type);
        if(intent != null && !runningServices.containsKey(type)){
            runningServices.put(type, intent);
            activity.startService(intent);
        }else if(runningServices.containsKey(type)){
            restartService(activity, type);
        }
    }

    /**
     * Start any number of services with a given context
     * @param activity
     * @param types
     */
    public void startServices(Activity activity, ServiceType... types){
        if(types.length > 0) {
            for (ServiceType type : types) {
                startService(activity, type);
            }
        }
    }

    /**
     * Stop all services running and clear the data
     * @param activity
     */
    public void stopAllServices(Activity activity){
        // Clearing after the loop, not inside it, avoids a ConcurrentModificationException on
        // values().
        if(runningServices.size() > 0) {
            for(Intent intent : runningServices.values()) {
                activity.stopService(intent);
            }
            runningServices.clear();
        }

    }

    /**
     * Stops a service given a valid context and service type
     * @param activity
     * @param type
     */
    public void stopService(Activity activity, ServiceType type){
        if(runningServices.containsKey(type)){
            // The same Intent that started the service is used to stop it.
            activity.stopService(runningServices.get(type));
            runningServices.remove(type);
        }
    }
}
