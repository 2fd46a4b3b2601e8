/*
 * Singleton front end that sends game data through BGReportAction. reportData sends data types
 * above 10 as action logs and all other types as role reports. Action logs that arrive before
 * BGSession reports permissions handled are queued in dataEntities and replayed by a thread
 * started when the instance is built. The last entity passed to reportData is kept as the game
 * role info until clearGameInfo.
 */
package com.bg.sdk.report;

import com.bg.sdk.common.BGSDKListener;
import com.bg.sdk.common.BGSession;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;

public class BGReportManager {
    private static BGReportManager instance;

    Timer timer;
    private BGDataEntity mDataEntity;
    /**
     * reportData appends under this instance's lock, and the startup thread reads the list under
     * the same lock.
     */
    private List<BGDataEntity> dataEntities = new LinkedList<BGDataEntity>();

    private BGReportManager() {

    }

    // waits until permissions are handled, then reports the queued action logs
    Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (!BGSession.isIsDealPermission()) {
            }

            // reportData holds the same lock while it queues an entity
            synchronized (BGReportManager.this) {
                for (BGDataEntity entity : dataEntities) {
                    BGReportAction.reportActionLog(entity);
                }
            }
        }
    });


    {
        // Instance initializer: it runs during construction, so the waiting thread starts when
        // getInstance first creates the instance.
        thread.start();
    }


    /**
     * Creates the instance on the first call and returns that same one on later calls.
     */
    public static BGReportManager getInstance() {
        if (instance == null) {
            instance = new BGReportManager();
        }
        return instance;
    }

    public void startGame() {
        BGReportAction.requestGameStart();
    }

    public void reportConfig(BGSDKListener listener) {
        BGReportAction.reportConfig(listener);
    }

    /**
     * mDataEntity is updated for every type, including entities that get queued. Example: type 12
     * before permissions are handled is queued, while type 2 goes to reportRoleInfo at once.
     */
    public synchronized void reportData(BGDataEntity dataEntity) {
        this.mDataEntity = dataEntity;

        if (dataEntity.getDataType() > 10) {
            if (!BGSession.isIsDealPermission()) {
                dataEntities.add(dataEntity);
            }else{
                BGReportAction.reportActionLog(dataEntity);
            }
        } else {
            BGReportAction.reportRoleInfo(dataEntity);
        }
    }

    public BGDataEntity getGameRoleInfo() {
        return mDataEntity;
    }

    public void reportLog(String content, String logType, BGSDKListener listener) {
        BGReportAction.reportLog(content, logType, listener);
    }

    public void chQuickDebug(BGSDKListener listener) {
        BGReportAction.chQuickDebug(listener);
    }

    public void reportChannelAdInfo(Map<String, String> params, BGSDKListener listener) {
        BGReportAction.reportChannelAdInfo(params, listener);
    }

    public void reportOnlineSchedule() {
    }

    public void clearGameInfo() {
        mDataEntity = null;
    }

}
