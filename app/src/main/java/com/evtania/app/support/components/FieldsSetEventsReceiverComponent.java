/*
 * Singleton component that listens for two broadcast actions and passes a CustomFields payload to
 * whatever CustomFieldsSetter is attached at that moment. install registers the inner receiver
 * through ReceiverManager for both actions, and uninstall unregisters it. Both do nothing when the
 * callback has no context. The setter action delivers a serialized CustomFields extra, or
 * CustomFields.empty() when the extra is absent. The clear action always delivers the empty value.
 * setFieldsSetter can swap the target at any time, and broadcasts that arrive while none is set
 * are dropped.
 */
package com.evtania.app.support.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.evtania.app.support.CustomFields;
import com.evtania.app.support.ReceiverManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class FieldsSetEventsReceiverComponent implements SupportComponent {

    /**
     * Both names are final and initialised with literals, so they are constant expressions, which
     * the switch in onReceive needs for its case labels.
     */
    private final String InT_FILTER_FIELDS_SETTER = "GLOBAL_FIELDS_SETTER";
    private final String InT_FILTER_FIELDS_CLEAR = "GLOBAL_FIELDS_CLEAR";

    private CustomFieldsSetter fieldsSetter;

    /**
     * The receiver is created once with the component, so install registers the same object that
     * uninstall later unregisters.
     */
    private final _Receiver _FieldsSetterReceiver = new _Receiver(this);

    private static FieldsSetEventsReceiverComponent instance;

    /**
     * Creates the shared instance lazily on the first call; the check and the creation are not
     * locked.
     */
    public static FieldsSetEventsReceiverComponent getInstance()
    {
        if (instance == null)
        {
            instance = new FieldsSetEventsReceiverComponent();
        }

        return instance;
    }


    private FieldsSetEventsReceiverComponent() {

    }

    @Override
    public void install(ContextCallback callback) {
        if (callback.getContext() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(InT_FILTER_FIELDS_SETTER);
            filter.addAction(InT_FILTER_FIELDS_CLEAR);
            ReceiverManager.init(callback.getContext())
                    .registerReceiver(_FieldsSetterReceiver, filter);
        }
    }

    @Override
    public void uninstall(ContextCallback callback) {
        if (callback.getContext() != null) {
            ReceiverManager.init(callback.getContext())
                    .unregisterReceiver(_FieldsSetterReceiver);
        }
    }

    /**
     * Returns this so the call can be chained after getInstance().
     */
    public FieldsSetEventsReceiverComponent setFieldsSetter(CustomFieldsSetter fieldsSetter)
    {
        this.fieldsSetter = fieldsSetter;
        return this;
    }

    protected class _Receiver extends BroadcastReceiver {

        /**
         * Holds the component weakly; setCustomFields checks that the reference is not cleared
         * before using it.
         */
        private WeakReference<FieldsSetEventsReceiverComponent> reference;

        public _Receiver(FieldsSetEventsReceiverComponent component)
        {
            this.reference = new WeakReference<>(component);
        }

        /**
         * Delivers only when the component is still reachable and a setter is attached; otherwise
         * the call does nothing.
         */
        private void setCustomFields(CustomFields fields)
        {
            if (reference.get() != null)
            {
                CustomFieldsSetter fieldsSetter = reference.get().fieldsSetter;
                if (fieldsSetter != null) {
                    fieldsSetter.setFormFields(fields);
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case InT_FILTER_FIELDS_SETTER: {
                    // The class loader is set before any extra is read, so the CustomFields class
                    // can be resolved when the extras are unparcelled.
                    intent.setExtrasClassLoader(CustomFields.class.getClassLoader());
                    // A missing extra yields null, which the else branch below turns into the
                    // empty value.
                    Serializable serializable = intent.getSerializableExtra("EDIT_FILE_FORM_FIELDS");
                    if (serializable != null) {
                        // An extra holding a different Serializable type would make this cast
                        // throw ClassCastException.
                        CustomFields customFields = (CustomFields) serializable;
                        setCustomFields(customFields);
                    } else {
                        setCustomFields(CustomFields.empty());
                    }
                }
                break;
                case InT_FILTER_FIELDS_CLEAR:
                    setCustomFields(CustomFields.empty());
                    break;
                default:
                    // Reached only for actions other than the two handled above; it shows a short
                    // toast.
                    Toast.makeText(context, "无效的自定义参数!", Toast.LENGTH_SHORT).show();
                    break;
            }

        }
    }
}
