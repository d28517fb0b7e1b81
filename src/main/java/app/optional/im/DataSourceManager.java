/*
 * Singleton registry that maps string ids to ConversationDataSource instances and routes queries
 * and observer registration to them. A catch-all source with no inbox filter is built in the
 * constructor under ALL_DATA_SOURCE_ID, and createDataSource adds filtered ones whose id encodes
 * their inbox types. Lookups that find no source log and return null, -1 or false instead of
 * throwing.
 */
package app.optional.im;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bytedance.ttgame.module.im.api.model.IMConversation;
import com.bytedance.ttgame.module.im.api.observer.IIMSimpleConversationObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceManager {

    /**
     * Lazy singleton, created on the first getInstance call.
     */
    private static DataSourceManager instance;

    /**
     * Plain HashMap with no locking, holding only the filtered sources; the catch-all source lives
     * in its own field.
     */
    private Map<String, ConversationDataSource> dataSources = new HashMap<>();

    private ConversationDataSource allDataSource;

    public static final String ALL_DATA_SOURCE_ID = "dataSource_all";

    /**
     * The second null test inside the class lock stops two concurrent first callers from each
     * building an instance.
     */
    public static DataSourceManager getInstance() {
        if(instance == null){
            synchronized (DataSourceManager.class){
                if(instance == null){
                    instance = new DataSourceManager();
                }
            }
        }

        return instance;
    }

    public DataSourceManager() {
        allDataSource = new ConversationDataSource(ALL_DATA_SOURCE_ID, null);
    }

    public String createDataSource(@NonNull List<Long> inboxTypes){
        // The id is the inbox types joined onto a fixed prefix. For example, [1, 3] gives
        // "dataSource_1_3" and an empty list gives "dataSource". The same list in the same order
        // yields the same id, and put then replaces the earlier source.
        String dataSourceId = "dataSource";
        for (long inboxType : inboxTypes) {
            dataSourceId = dataSourceId + "_" + inboxType;
        }
        ConversationDataSource dataSource = new ConversationDataSource(dataSourceId, inboxTypes);
        dataSources.put(dataSourceId, dataSource);
        return dataSourceId;
    }

    @Nullable
    public List<IMConversation> getConversationList(boolean remoteQuery){
        return getConversationList(ALL_DATA_SOURCE_ID, remoteQuery);
    }

    @Nullable
    public List<IMConversation> getConversationList(String id, boolean remoteQuery){
        ConversationDataSource dataSource = getDataSource(id);
        if (dataSource == null) {
            ImLogger.log("im-g, ds manager, getConversationList get null datasource with " + id);
            return null;
        }

        return dataSource.queryConversations(remoteQuery);
    }

    private ConversationDataSource getDataSource(String id){
        // The catch-all id is resolved to the dedicated field and never looked up in the map.
        if(ALL_DATA_SOURCE_ID.equals(id)){
            return allDataSource;
        } else {
            return dataSources.get(id);
        }
    }

    public int getConversationCount(String id){
        ConversationDataSource dataSource = getDataSource(id);
        if (dataSource == null) {
            ImLogger.log("im-g, ds manager, getConversationCount get null datasource with " + id);
            // -1 marks an unknown id, distinct from a valid count of 0.
            return -1;
        }

        return dataSource.getConversationCount();
    }

    @Nullable
    public  List<String> getConversationIds(String id){
        ConversationDataSource dataSource = getDataSource(id);
        if (dataSource == null) {
            ImLogger.log("im-g, ds manager, getConversationIds get null datasource with " + id);
            return null;
        }

        return dataSource.getConversationIds();
    }

    /**
     * Filtered sources are reset and then dropped, so their ids must be created again before use.
     * The catch-all source is reset but kept.
     */
    public void clear(){
        for (ConversationDataSource dataSource : dataSources.values()) {
            dataSource.reset();
        }

        dataSources.clear();
        allDataSource.reset();
    }

    public boolean registerObserver(IIMSimpleConversationObserver observer){
        return registerObserver(ALL_DATA_SOURCE_ID, observer);
    }

    public boolean registerObserver(String id, IIMSimpleConversationObserver observer){
        ConversationDataSource dataSource = getDataSource(id);
        if (dataSource == null) {
            ImLogger.log("im-g, ds manager, registerObserver get null datasource with " + id);
            return false;
        }

        // Returns true once the source exists, whether or not the observer was already registered.
        dataSource.addObserver(observer);
        return true;
    }

    public boolean unregisterObserver(IIMSimpleConversationObserver observer){
        return unregisterObserver(ALL_DATA_SOURCE_ID, observer);
    }

    public boolean unregisterObserver(String id, IIMSimpleConversationObserver observer){
        ConversationDataSource dataSource = getDataSource(id);
        if (dataSource == null) {
            ImLogger.log("im-g, ds manager, unregisterObserver get null datasource with " + id);
            return false;
        }

        dataSource.unregisterObserver(observer);
        return true;
    }
}
