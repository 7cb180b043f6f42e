/*
 * Wraps the pin_symbols_keyboard layout so callers get typed references to its keys instead of
 * calling findViewById themselves. Control runs from either inflate overload into bind, which
 * looks up every required child by ID and only then calls the private constructor. Each instance
 * therefore holds the layout's root LinearLayout plus 32 non-null key references: 30 Buttons and 2
 * ImageButtons. If any ID cannot be found, bind throws before a binding exists, so callers never
 * see a partially filled binding.
 */
package com.telmelio.ai.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.telmelio.ai.R;

/**
 * Holds references only and has no listeners or mutable state. Wiring key presses to behaviour is
 * left to whoever reads the public fields.
 */
public final class PinSymbolsKeyboardBinding implements ViewBinding {
    /**
     * Private and reachable only through getRoot. It is the same view object that was passed to
     * bind, narrowed to LinearLayout by the cast in bind.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * One of only two ImageButton fields, the other being keyDelete. The layout element for this
     * ID must really be an ImageButton, because assigning the generic lookup result to this type
     * performs a cast that fails with ClassCastException otherwise.
     */
    @NonNull
    public final ImageButton btnSwitchIme;
    /**
     * This and the other key fields are public and final, so callers read them directly. Each is
     * assigned exactly once, in the constructor, from a value bind has already checked for null.
     */
    @NonNull
    public final Button key123Back;
    @NonNull
    public final Button keyAbc;
    @NonNull
    public final Button keyArrowRight;
    @NonNull
    public final Button keyBackslash;
    @NonNull
    public final Button keyBitcoin;
    @NonNull
    public final Button keyCent;
    @NonNull
    public final ImageButton keyDelete;
    @NonNull
    public final Button keyDivide;
    @NonNull
    public final Button keyDollarExt;
    @NonNull
    public final Button keyEquals;
    @NonNull
    public final Button keyEuro;
    @NonNull
    public final Button keyFemale;
    @NonNull
    public final Button keyGreaterThan;
    @NonNull
    public final Button keyLeftBrace;
    @NonNull
    public final Button keyLeftBracket;
    @NonNull
    public final Button keyLessThan;
    @NonNull
    public final Button keyMale;
    @NonNull
    public final Button keyMultiply;
    @NonNull
    public final Button keyOmega;
    @NonNull
    public final Button keyPercent;
    @NonNull
    public final Button keyPipe;
    @NonNull
    public final Button keyPlus;
    @NonNull
    public final Button keyPound;
    @NonNull
    public final Button keyPower;
    @NonNull
    public final Button keyReturn;
    @NonNull
    public final Button keyRightBrace;
    @NonNull
    public final Button keyRightBracket;
    @NonNull
    public final Button keySemicolonExt;
    @NonNull
    public final Button keySpace;
    @NonNull
    public final Button keyTilde;
    @NonNull
    public final Button keyYen;

    /**
     * Private so that bind is the only caller, which guarantees every argument was found and
     * checked. The parameter order must match the argument list at the return in bind. Most
     * parameters share the Button type, so swapping two of them would still compile but would
     * silently attach each field to the wrong key.
     */
    private PinSymbolsKeyboardBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton btnSwitchIme,
            @NonNull Button key123Back,
            @NonNull Button keyAbc,
            @NonNull Button keyArrowRight,
            @NonNull Button keyBackslash,
            @NonNull Button keyBitcoin,
            @NonNull Button keyCent,
            @NonNull ImageButton keyDelete,
            @NonNull Button keyDivide,
            @NonNull Button keyDollarExt,
            @NonNull Button keyEquals,
            @NonNull Button keyEuro,
            @NonNull Button keyFemale,
            @NonNull Button keyGreaterThan,
            @NonNull Button keyLeftBrace,
            @NonNull Button keyLeftBracket,
            @NonNull Button keyLessThan,
            @NonNull Button keyMale,
            @NonNull Button keyMultiply,
            @NonNull Button keyOmega,
            @NonNull Button keyPercent,
            @NonNull Button keyPipe,
            @NonNull Button keyPlus,
            @NonNull Button keyPound,
            @NonNull Button keyPower,
            @NonNull Button keyReturn,
            @NonNull Button keyRightBrace,
            @NonNull Button keyRightBracket,
            @NonNull Button keySemicolonExt,
            @NonNull Button keySpace,
            @NonNull Button keyTilde,
            @NonNull Button keyYen) {
        // Stored so getRoot can return it. It is the view whose hierarchy bind searched, not a
        // separate container.
        this.rootView = rootView;
        this.btnSwitchIme = btnSwitchIme;
        this.key123Back = key123Back;
        this.keyAbc = keyAbc;
        this.keyArrowRight = keyArrowRight;
        this.keyBackslash = keyBackslash;
        this.keyBitcoin = keyBitcoin;
        this.keyCent = keyCent;
        this.keyDelete = keyDelete;
        this.keyDivide = keyDivide;
        this.keyDollarExt = keyDollarExt;
        this.keyEquals = keyEquals;
        this.keyEuro = keyEuro;
        this.keyFemale = keyFemale;
        this.keyGreaterThan = keyGreaterThan;
        this.keyLeftBrace = keyLeftBrace;
        this.keyLeftBracket = keyLeftBracket;
        this.keyLessThan = keyLessThan;
        this.keyMale = keyMale;
        this.keyMultiply = keyMultiply;
        this.keyOmega = keyOmega;
        this.keyPercent = keyPercent;
        this.keyPipe = keyPipe;
        this.keyPlus = keyPlus;
        this.keyPound = keyPound;
        this.keyPower = keyPower;
        this.keyReturn = keyReturn;
        this.keyRightBrace = keyRightBrace;
        this.keyRightBracket = keyRightBracket;
        this.keySemicolonExt = keySemicolonExt;
        this.keySpace = keySpace;
        this.keyTilde = keyTilde;
        this.keyYen = keyYen;
    }

    /**
     * Returns LinearLayout rather than the View declared by ViewBinding, a covariant override that
     * lets callers use LinearLayout methods without casting.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent and no attachment, so the returned root is detached. The caller must
     * add getRoot() to a container itself before the keys appear on screen.
     */
    @NonNull
    public static PinSymbolsKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because the view is added through
     * parent.addView. Passing null with true fails at that call, after inflation has already
     * happened.
     */
    @NonNull
    public static PinSymbolsKeyboardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach set to false, even when the caller asked to attach. With
        // false the inflater returns the layout's own root rather than the parent, and that root
        // is what bind needs. Passing parent still lets layout parameters be built for that
        // container type.
        View root = inflater.inflate(R.layout.pin_symbols_keyboard, parent, false);
        if (attachToParent) {
            // Attaches manually after inflation, so the result matches attaching during inflation
            // while bind still receives the layout root.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Performs 32 lookups in a fixed order and stops at the first ID that is absent. For example,
     * if key_abc were missing, btn_switch_ime and key_123_back would resolve, the loop would break
     * with id equal to R.id.key_abc, and the exception would name key_abc while every later key
     * went unchecked.
     */
    @NonNull
    public static PinSymbolsKeyboardBinding bind(@NonNull View rootView) {
        // Declared outside the labelled block so the ID of the failed lookup is still in scope
        // after a break jumps out of it.
        int id;
        // A break from this labelled block skips straight to the exception code below. The return
        // at the end of the block is therefore the only way bind can finish normally.
        missingId: {
            id = R.id.btn_switch_ime;
            // Searches within rootView's hierarchy. A null result is the signal that this ID is
            // missing, and it triggers the break.
            ImageButton btnSwitchIme = ViewBindings.findChildViewById(rootView, id);
            if (btnSwitchIme == null) {
                break missingId;
            }

            id = R.id.key_123_back;
            Button key123Back = ViewBindings.findChildViewById(rootView, id);
            if (key123Back == null) {
                break missingId;
            }

            id = R.id.key_abc;
            Button keyAbc = ViewBindings.findChildViewById(rootView, id);
            if (keyAbc == null) {
                break missingId;
            }

            id = R.id.key_arrow_right;
            Button keyArrowRight = ViewBindings.findChildViewById(rootView, id);
            if (keyArrowRight == null) {
                break missingId;
            }

            id = R.id.key_backslash;
            Button keyBackslash = ViewBindings.findChildViewById(rootView, id);
            if (keyBackslash == null) {
                break missingId;
            }

            id = R.id.key_bitcoin;
            Button keyBitcoin = ViewBindings.findChildViewById(rootView, id);
            if (keyBitcoin == null) {
                break missingId;
            }

            id = R.id.key_cent;
            Button keyCent = ViewBindings.findChildViewById(rootView, id);
            if (keyCent == null) {
                break missingId;
            }

            id = R.id.key_delete;
            // The second ImageButton lookup. The same type rule as btn_switch_ime applies to the
            // layout element here.
            ImageButton keyDelete = ViewBindings.findChildViewById(rootView, id);
            if (keyDelete == null) {
                break missingId;
            }

            id = R.id.key_divide;
            Button keyDivide = ViewBindings.findChildViewById(rootView, id);
            if (keyDivide == null) {
                break missingId;
            }

            id = R.id.key_dollar_ext;
            Button keyDollarExt = ViewBindings.findChildViewById(rootView, id);
            if (keyDollarExt == null) {
                break missingId;
            }

            id = R.id.key_equals;
            Button keyEquals = ViewBindings.findChildViewById(rootView, id);
            if (keyEquals == null) {
                break missingId;
            }

            id = R.id.key_euro;
            Button keyEuro = ViewBindings.findChildViewById(rootView, id);
            if (keyEuro == null) {
                break missingId;
            }

            id = R.id.key_female;
            Button keyFemale = ViewBindings.findChildViewById(rootView, id);
            if (keyFemale == null) {
                break missingId;
            }

            id = R.id.key_greater_than;
            Button keyGreaterThan = ViewBindings.findChildViewById(rootView, id);
            if (keyGreaterThan == null) {
                break missingId;
            }

            id = R.id.key_left_brace;
            Button keyLeftBrace = ViewBindings.findChildViewById(rootView, id);
            if (keyLeftBrace == null) {
                break missingId;
            }

            id = R.id.key_left_bracket;
            Button keyLeftBracket = ViewBindings.findChildViewById(rootView, id);
            if (keyLeftBracket == null) {
                break missingId;
            }

            id = R.id.key_less_than;
            Button keyLessThan = ViewBindings.findChildViewById(rootView, id);
            if (keyLessThan == null) {
                break missingId;
            }

            id = R.id.key_male;
            Button keyMale = ViewBindings.findChildViewById(rootView, id);
            if (keyMale == null) {
                break missingId;
            }

            id = R.id.key_multiply;
            Button keyMultiply = ViewBindings.findChildViewById(rootView, id);
            if (keyMultiply == null) {
                break missingId;
            }

            id = R.id.key_omega;
            Button keyOmega = ViewBindings.findChildViewById(rootView, id);
            if (keyOmega == null) {
                break missingId;
            }

            id = R.id.key_percent;
            Button keyPercent = ViewBindings.findChildViewById(rootView, id);
            if (keyPercent == null) {
                break missingId;
            }

            id = R.id.key_pipe;
            Button keyPipe = ViewBindings.findChildViewById(rootView, id);
            if (keyPipe == null) {
                break missingId;
            }

            id = R.id.key_plus;
            Button keyPlus = ViewBindings.findChildViewById(rootView, id);
            if (keyPlus == null) {
                break missingId;
            }

            id = R.id.key_pound;
            Button keyPound = ViewBindings.findChildViewById(rootView, id);
            if (keyPound == null) {
                break missingId;
            }

            id = R.id.key_power;
            Button keyPower = ViewBindings.findChildViewById(rootView, id);
            if (keyPower == null) {
                break missingId;
            }

            id = R.id.key_return;
            Button keyReturn = ViewBindings.findChildViewById(rootView, id);
            if (keyReturn == null) {
                break missingId;
            }

            id = R.id.key_right_brace;
            Button keyRightBrace = ViewBindings.findChildViewById(rootView, id);
            if (keyRightBrace == null) {
                break missingId;
            }

            id = R.id.key_right_bracket;
            Button keyRightBracket = ViewBindings.findChildViewById(rootView, id);
            if (keyRightBracket == null) {
                break missingId;
            }

            id = R.id.key_semicolon_ext;
            Button keySemicolonExt = ViewBindings.findChildViewById(rootView, id);
            if (keySemicolonExt == null) {
                break missingId;
            }

            id = R.id.key_space;
            Button keySpace = ViewBindings.findChildViewById(rootView, id);
            if (keySpace == null) {
                break missingId;
            }

            id = R.id.key_tilde;
            Button keyTilde = ViewBindings.findChildViewById(rootView, id);
            if (keyTilde == null) {
                break missingId;
            }

            id = R.id.key_yen;
            Button keyYen = ViewBindings.findChildViewById(rootView, id);
            if (keyYen == null) {
                break missingId;
            }

            // Reached only when all 32 lookups are non-null. The cast requires the layout root to
            // be a LinearLayout. If the root is any other type, bind fails with ClassCastException
            // rather than the missing-view message below.
            return new PinSymbolsKeyboardBinding((LinearLayout) rootView, btnSwitchIme, key123Back,
                    keyAbc, keyArrowRight, keyBackslash, keyBitcoin, keyCent, keyDelete, keyDivide,
                    keyDollarExt, keyEquals, keyEuro, keyFemale, keyGreaterThan, keyLeftBrace,
                    keyLeftBracket, keyLessThan, keyMale, keyMultiply, keyOmega, keyPercent, keyPipe,
                    keyPlus, keyPound, keyPower, keyReturn, keyRightBrace, keyRightBracket,
                    keySemicolonExt, keySpace, keyTilde, keyYen);
        }
        // Resolves the numeric ID to its full resource name so the message is readable. For
        // example, a missing key_yen gives "Missing required view with ID: com.telmelio.ai:id/key_yen".
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is the failure type here, even though the cause is a missing layout
        // element rather than a null argument. Code catching errors from bind should expect this
        // type.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
