/*
 * Binds the pin_numbers_keyboard layout to typed final fields, one per key view plus the IME
 * switch button, so callers can reach each view without their own lookups. Both inflate overloads
 * inflate that layout and pass its root to bind. bind looks up every required id in a fixed order
 * and, once all are found, hands them to the private constructor together with the root cast to
 * LinearLayout. A single absent id stops the lookup and throws NullPointerException naming it, so
 * a binding that is returned has every field non-null. The fields are final and set only in the
 * constructor, and getRoot returns the stored root.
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

public final class PinNumbersKeyboardBinding implements ViewBinding {
  /**
   * The view passed to bind, kept as a LinearLayout after the cast there. getRoot returns it, and
   * adding it to a window or parent is the caller's job unless inflate attached it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is an ImageButton rather than a Button, matching the type bind asks for. If the layout's
   * view with this id becomes another class, the typed assignment in bind fails with
   * ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final ImageButton btnSwitchIme;

  @NonNull
  public final Button key0;

  @NonNull
  public final Button key1;

  @NonNull
  public final Button key2;

  @NonNull
  public final Button key3;

  @NonNull
  public final Button key4;

  @NonNull
  public final Button key5;

  @NonNull
  public final Button key6;

  @NonNull
  public final Button key7;

  @NonNull
  public final Button key8;

  @NonNull
  public final Button key9;

  @NonNull
  public final Button keyAbc;

  @NonNull
  public final Button keyAmpersand;

  @NonNull
  public final Button keyApostrophe;

  @NonNull
  public final Button keyAt;

  @NonNull
  public final Button keyCloseParen;

  @NonNull
  public final Button keyColon;

  @NonNull
  public final Button keyComma;

  @NonNull
  public final Button keyDash;

  /**
   * Also an ImageButton, unlike the other keys, and its lookup in bind follows the same type rule
   * as btnSwitchIme.
   */
  @NonNull
  public final ImageButton keyDelete;

  @NonNull
  public final Button keyDollar;

  @NonNull
  public final Button keyExclamation;

  @NonNull
  public final Button keyMoreSymbols;

  @NonNull
  public final Button keyOpenParen;

  @NonNull
  public final Button keyPeriod;

  @NonNull
  public final Button keyQuestion;

  @NonNull
  public final Button keyQuote;

  @NonNull
  public final Button keyReturn;

  @NonNull
  public final Button keySemicolon;

  @NonNull
  public final Button keySlash;

  @NonNull
  public final Button keySpace;

  @NonNull
  public final Button keyUnderscore;

  /**
   * Private, so bind is the only way to build a binding, and bind has already checked every
   * argument for null. The parameters are positional and mostly of type Button, so reordering them
   * without changing the new call in bind would still compile but would store views in the wrong
   * fields.
   */
  private PinNumbersKeyboardBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnSwitchIme, @NonNull Button key0, @NonNull Button key1,
      @NonNull Button key2, @NonNull Button key3, @NonNull Button key4, @NonNull Button key5,
      @NonNull Button key6, @NonNull Button key7, @NonNull Button key8, @NonNull Button key9,
      @NonNull Button keyAbc, @NonNull Button keyAmpersand, @NonNull Button keyApostrophe,
      @NonNull Button keyAt, @NonNull Button keyCloseParen, @NonNull Button keyColon,
      @NonNull Button keyComma, @NonNull Button keyDash, @NonNull ImageButton keyDelete,
      @NonNull Button keyDollar, @NonNull Button keyExclamation, @NonNull Button keyMoreSymbols,
      @NonNull Button keyOpenParen, @NonNull Button keyPeriod, @NonNull Button keyQuestion,
      @NonNull Button keyQuote, @NonNull Button keyReturn, @NonNull Button keySemicolon,
      @NonNull Button keySlash, @NonNull Button keySpace, @NonNull Button keyUnderscore) {
    this.rootView = rootView;
    this.btnSwitchIme = btnSwitchIme;
    this.key0 = key0;
    this.key1 = key1;
    this.key2 = key2;
    this.key3 = key3;
    this.key4 = key4;
    this.key5 = key5;
    this.key6 = key6;
    this.key7 = key7;
    this.key8 = key8;
    this.key9 = key9;
    this.keyAbc = keyAbc;
    this.keyAmpersand = keyAmpersand;
    this.keyApostrophe = keyApostrophe;
    this.keyAt = keyAt;
    this.keyCloseParen = keyCloseParen;
    this.keyColon = keyColon;
    this.keyComma = keyComma;
    this.keyDash = keyDash;
    this.keyDelete = keyDelete;
    this.keyDollar = keyDollar;
    this.keyExclamation = keyExclamation;
    this.keyMoreSymbols = keyMoreSymbols;
    this.keyOpenParen = keyOpenParen;
    this.keyPeriod = keyPeriod;
    this.keyQuestion = keyQuestion;
    this.keyQuote = keyQuote;
    this.keyReturn = keyReturn;
    this.keySemicolon = keySemicolon;
    this.keySlash = keySlash;
    this.keySpace = keySpace;
    this.keyUnderscore = keyUnderscore;
  }

  /**
   * Narrows ViewBinding.getRoot's return type from View to LinearLayout, so callers get the layout
   * root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the inflated root has no parent-derived layout params and
   * is not attached anywhere. The caller must add getRoot() itself.
   */
  @NonNull
  public static PinNumbersKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinNumbersKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, because LayoutInflater.inflate returns the parent
    // instead of the layout root when it is true, and bind must receive the layout root. When a
    // parent is given, it still supplies the root's LayoutParams.
    View root = inflater.inflate(R.layout.pin_numbers_keyboard, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a required view is missing, the exception is thrown with the
    // root already added to the parent.
    return bind(root);
  }

  /**
   * Can be used on a root inflated elsewhere, as long as it is a LinearLayout holding every id
   * looked up below. ViewBindings.findChildViewById searches below rootView for each id.
   */
  @NonNull
  public static PinNumbersKeyboardBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id still in "id".
    int id;
    // The labeled block lets a failed lookup jump straight to the error code after it, skipping
    // the constructor call, without nesting one if per view.
    missingId: {
      // To add a required view, add a step in this same pattern and a matching constructor
      // argument. A view left out of these steps is not checked and gets no field.
      id = R.id.btn_switch_ime;
      // findChildViewById is generic, so its result is cast to the declared type at this
      // assignment. Null means the id was not found.
      ImageButton btnSwitchIme = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchIme == null) {
        break missingId;
      }

      id = R.id.key_0;
      Button key0 = ViewBindings.findChildViewById(rootView, id);
      if (key0 == null) {
        break missingId;
      }

      id = R.id.key_1;
      Button key1 = ViewBindings.findChildViewById(rootView, id);
      if (key1 == null) {
        break missingId;
      }

      id = R.id.key_2;
      Button key2 = ViewBindings.findChildViewById(rootView, id);
      if (key2 == null) {
        break missingId;
      }

      id = R.id.key_3;
      Button key3 = ViewBindings.findChildViewById(rootView, id);
      if (key3 == null) {
        break missingId;
      }

      id = R.id.key_4;
      Button key4 = ViewBindings.findChildViewById(rootView, id);
      if (key4 == null) {
        break missingId;
      }

      id = R.id.key_5;
      Button key5 = ViewBindings.findChildViewById(rootView, id);
      if (key5 == null) {
        break missingId;
      }

      id = R.id.key_6;
      Button key6 = ViewBindings.findChildViewById(rootView, id);
      if (key6 == null) {
        break missingId;
      }

      id = R.id.key_7;
      Button key7 = ViewBindings.findChildViewById(rootView, id);
      if (key7 == null) {
        break missingId;
      }

      id = R.id.key_8;
      Button key8 = ViewBindings.findChildViewById(rootView, id);
      if (key8 == null) {
        break missingId;
      }

      id = R.id.key_9;
      Button key9 = ViewBindings.findChildViewById(rootView, id);
      if (key9 == null) {
        break missingId;
      }

      id = R.id.key_abc;
      Button keyAbc = ViewBindings.findChildViewById(rootView, id);
      if (keyAbc == null) {
        break missingId;
      }

      id = R.id.key_ampersand;
      Button keyAmpersand = ViewBindings.findChildViewById(rootView, id);
      if (keyAmpersand == null) {
        break missingId;
      }

      id = R.id.key_apostrophe;
      Button keyApostrophe = ViewBindings.findChildViewById(rootView, id);
      if (keyApostrophe == null) {
        break missingId;
      }

      id = R.id.key_at;
      Button keyAt = ViewBindings.findChildViewById(rootView, id);
      if (keyAt == null) {
        break missingId;
      }

      id = R.id.key_close_paren;
      Button keyCloseParen = ViewBindings.findChildViewById(rootView, id);
      if (keyCloseParen == null) {
        break missingId;
      }

      id = R.id.key_colon;
      Button keyColon = ViewBindings.findChildViewById(rootView, id);
      if (keyColon == null) {
        break missingId;
      }

      id = R.id.key_comma;
      Button keyComma = ViewBindings.findChildViewById(rootView, id);
      if (keyComma == null) {
        break missingId;
      }

      id = R.id.key_dash;
      Button keyDash = ViewBindings.findChildViewById(rootView, id);
      if (keyDash == null) {
        break missingId;
      }

      id = R.id.key_delete;
      // Looked up as an ImageButton, like btn_switch_ime. Every other key in this layout is looked
      // up as a Button.
      ImageButton keyDelete = ViewBindings.findChildViewById(rootView, id);
      if (keyDelete == null) {
        break missingId;
      }

      id = R.id.key_dollar;
      Button keyDollar = ViewBindings.findChildViewById(rootView, id);
      if (keyDollar == null) {
        break missingId;
      }

      id = R.id.key_exclamation;
      Button keyExclamation = ViewBindings.findChildViewById(rootView, id);
      if (keyExclamation == null) {
        break missingId;
      }

      id = R.id.key_more_symbols;
      Button keyMoreSymbols = ViewBindings.findChildViewById(rootView, id);
      if (keyMoreSymbols == null) {
        break missingId;
      }

      id = R.id.key_open_paren;
      Button keyOpenParen = ViewBindings.findChildViewById(rootView, id);
      if (keyOpenParen == null) {
        break missingId;
      }

      id = R.id.key_period;
      Button keyPeriod = ViewBindings.findChildViewById(rootView, id);
      if (keyPeriod == null) {
        break missingId;
      }

      id = R.id.key_question;
      Button keyQuestion = ViewBindings.findChildViewById(rootView, id);
      if (keyQuestion == null) {
        break missingId;
      }

      id = R.id.key_quote;
      Button keyQuote = ViewBindings.findChildViewById(rootView, id);
      if (keyQuote == null) {
        break missingId;
      }

      id = R.id.key_return;
      Button keyReturn = ViewBindings.findChildViewById(rootView, id);
      if (keyReturn == null) {
        break missingId;
      }

      id = R.id.key_semicolon;
      Button keySemicolon = ViewBindings.findChildViewById(rootView, id);
      if (keySemicolon == null) {
        break missingId;
      }

      id = R.id.key_slash;
      Button keySlash = ViewBindings.findChildViewById(rootView, id);
      if (keySlash == null) {
        break missingId;
      }

      id = R.id.key_space;
      Button keySpace = ViewBindings.findChildViewById(rootView, id);
      if (keySpace == null) {
        break missingId;
      }

      id = R.id.key_underscore;
      Button keyUnderscore = ViewBindings.findChildViewById(rootView, id);
      if (keyUnderscore == null) {
        break missingId;
      }

      // Reached only when no lookup broke out, so every argument is non-null. The LinearLayout
      // cast throws ClassCastException if the root is another kind of view, even when all the
      // children were found.
      return new PinNumbersKeyboardBinding((LinearLayout) rootView, btnSwitchIme, key0, key1, key2,
          key3, key4, key5, key6, key7, key8, key9, keyAbc, keyAmpersand, keyApostrophe, keyAt,
          keyCloseParen, keyColon, keyComma, keyDash, keyDelete, keyDollar, keyExclamation,
          keyMoreSymbols, keyOpenParen, keyPeriod, keyQuestion, keyQuote, keyReturn, keySemicolon,
          keySlash, keySpace, keyUnderscore);
    }
    // getResourceName gives the full name, for example "com.telmelio.ai:id/key_0" for a missing zero
    // key. Only the first missing id in lookup order is named, even when several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Because this throws rather than returning null, callers never hold a partly bound keyboard.
    // The message is the fixed prefix followed by the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
