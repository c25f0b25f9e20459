/*
 * Carries an NtCommand and a Bundle of options from one screen to another. The sender builds it,
 * fills the options with put() and sends getBundle(); the receiver rebuilds it from that Bundle,
 * then reads getCommand() and getContext() to run the command.
 */
package com.zenvitec.noteanytime;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Size;
import android.util.SizeF;

import com.zenvitec.cm.CmContext;
import com.zenvitec.nt.NtCommand;

import java.io.Serializable;

/**
 * A command that another screen (an import) hands to the editor to run once the imported note is
 * open: the command and its options travel in a Bundle under the intent extra
 * "editorExternalCommand".
 */
public class EditorExternalCommand {

    /**
     * Both keys share one prefix, which keeps them apart from other entries of the Bundle they
     * travel in.
     */
    private static final String KEY_COMMAND = "editorExternalCommand:command";
    private static final String KEY_OPTIONS = "editorExternalCommand:options";

    private final NtCommand _command;
    private final Bundle _options;

    public EditorExternalCommand(NtCommand command) {
        _command = command;
        _options = new Bundle();
    }

    /**
     * Rebuilds the command from a Bundle made by getBundle().
     */
    public EditorExternalCommand(Bundle bundle) {
        String name = bundle.getString(KEY_COMMAND);
        // The command travels by its enum name. valueOf throws IllegalArgumentException for a name
        // that NtCommand does not declare, and a missing name leaves the command null.
        _command = (name != null) ? NtCommand.valueOf(name) : null;
        Bundle options = bundle.getBundle(KEY_OPTIONS);
        // The nested options Bundle is kept as it is, not copied, so later put() calls write into
        // it.
        _options = (options != null) ? options : new Bundle();
    }

    /**
     * Adds an option that the editor reads from the command's CmContext. Values must be of a kind
     * that a Bundle can carry.
     */
    public EditorExternalCommand put(String key, Object value) {
        // A null value is stored as a null String entry, so the key still shows up in keySet().
        if (value == null) {
            _options.putString(key, null);
        } else if (value instanceof String) {
            _options.putString(key, (String) value);
        } else if (value instanceof Integer) {
            _options.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            _options.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            _options.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            _options.putDouble(key, (Double) value);
        } else if (value instanceof Boolean) {
            _options.putBoolean(key, (Boolean) value);
        } else if (value instanceof SizeF) {
            _options.putSizeF(key, (SizeF) value);
        } else if (value instanceof Size) {
            _options.putSize(key, (Size) value);
        } else if (value instanceof Bundle) {
            _options.putBundle(key, (Bundle) value);
        } else if (value instanceof Parcelable) {
            // A value that is both Parcelable and Serializable is stored as Parcelable, because
            // this test comes first.
            _options.putParcelable(key, (Parcelable) value);
        } else if (value instanceof Serializable) {
            _options.putSerializable(key, (Serializable) value);
        } else {
            throw new IllegalArgumentException("EditorExternalCommand: unsupported value for " + key);
        }
        return this;
    }

    public NtCommand getCommand() {
        return _command;
    }

    /**
     * The options as the CmContext that the command is run with.
     */
    public CmContext getContext() {
        CmContext context = new CmContext();
        // Every option becomes extra data of a fresh context, null entries included.
        for (String key : _options.keySet()) {
            context.setExtData(key, _options.get(key));
        }
        return context;
    }

    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        if (_command != null) {
            bundle.putString(KEY_COMMAND, _command.name());
        }
        // The options are copied into a new Bundle, so put() calls made after this do not change
        // the Bundle handed out.
        bundle.putBundle(KEY_OPTIONS, new Bundle(_options));
        return bundle;
    }
}
