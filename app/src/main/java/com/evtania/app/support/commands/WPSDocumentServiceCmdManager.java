/*
 * Keeps at most one command per concrete class in a process-wide map, held by weak references so a
 * command nobody else references can be garbage collected. Commands built with a context register
 * with the bridge themselves, and the manager calls destroy to unregister them. pending() counts
 * live commands whose flag is set, and WPSDocumentServiceCommand.execute uses that count to refuse
 * work while any request is outstanding.
 */
package com.evtania.app.support.commands;

import com.evtania.app.support.commands.callback.CommandCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * @comment 文档服务命令管理器，按命令类型保存命令实例；
 * 查找不到可用命令时返回一个不执行任何操作的替代对象
 */
public class WPSDocumentServiceCmdManager {

    private static WPSDocumentServiceCmdManager INSTANCE = null;
    /**
     * Keyed by getClass(), so two instances of one subclass cannot both be tracked; a collected
     * command leaves an entry whose reference returns null.
     */
    private Map<Class<? extends WPSDocumentServiceCommand>,
            WeakReference<WPSDocumentServiceCommand>> commands = new HashMap<>();
    public final static String TAG = "DocSuite Mobile";

    private WPSDocumentServiceCmdManager() {
    }

    public static WPSDocumentServiceCmdManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new WPSDocumentServiceCmdManager();
        }
        return INSTANCE;
    }

    /**
     * Commands with a null label are ignored. Replacing an entry of the same class destroys the old
     * command unless it is pending, as clear does, and clears its weak reference.
     */
    public void addCommand(WPSDocumentServiceCommand command) {
        if (null == command || command.label() == null) return;
        Class<? extends WPSDocumentServiceCommand> key = command.getClass();
        if (commands.containsKey(key)) {
            WeakReference<WPSDocumentServiceCommand> wr = commands.get(key);
            if (wr.get() != null && !wr.get().pending()) {
                wr.get().destroy();
            }
            // A pending command removed here is not destroyed and, once out of the map, no longer
            // counts toward pending().
            wr.clear();
            commands.remove(key);
        }
        commands.put(command.getClass(), new WeakReference<WPSDocumentServiceCommand>(command));
    }

    public void clear() {
        if (commands.isEmpty()) return;
        // Iterates over a copy of the keys because entries are removed inside the loop; removing
        // while iterating the live keySet would throw ConcurrentModificationException.
        Set<Class<? extends WPSDocumentServiceCommand>> destroyArray = new HashSet<>(commands.keySet());
        for (Class<? extends WPSDocumentServiceCommand> key : destroyArray) {
            WeakReference<WPSDocumentServiceCommand> item = commands.get(key);
            // Entries whose command was already collected stay in the map.
            if (item.get() != null) {
                // 只移除已完成的命令
                if (!item.get().pending()) {
                    item.get().destroy();
                    item.clear();
                    commands.remove(key);
                }
            }
        }
    }

    public WPSDocumentServiceCommand filter(Class<? extends WPSDocumentServiceCommand> key) {
        if (null != key && commands.containsKey(key)) {
            WeakReference<WPSDocumentServiceCommand> item = commands.get(key);
            if (item != null && item.get() != null) return item.get();
        }
        // Never returns null; the fallback gets a null context, so it is not registered with the
        // bridge, is not added to the map, and its execute still checks pending and stores the
        // callback but sends nothing.
        return new WPSDocumentServiceCommand(null) {
            @Override
            void executeInternal(CommandParameters params, CommandCallback callback) {
            }

            @Override
            public String label() {
                return "_Fn_FallBack";
            }
        };
    }

    /**
     * Entries whose command was collected are skipped, so they never block execute.
     */
    public int pending() {
        int pc = 0;
        if (commands.isEmpty()) return pc;
        for (Class<? extends WPSDocumentServiceCommand> key : commands.keySet()) {
            WeakReference<WPSDocumentServiceCommand> item = commands.get(key);
            if (item.get() != null && item.get().pending()) {
                pc++;
            }
        }
        return pc;
    }

}
