/*
 * Binds the pin_qwerty_keyboard layout to typed final fields for each letter key, the control keys
 * and the IME switch button, so callers reach each view without their own lookups. Both inflate
 * overloads inflate that layout and pass its root to bind. bind checks every required id in a
 * fixed order and, when all exist, passes them with the root cast to LinearLayout to the private
 * constructor. The first absent id ends the lookup with an exception naming it, so a returned
 * binding never has a null field, and getRoot hands back the stored root.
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

public final class PinQwertyKeyboardBinding implements ViewBinding {
  /**
   * The root given to bind, stored after the cast to LinearLayout and returned by getRoot. It is
   * attached to a parent only when inflate was asked to do so.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * An ImageButton, as bind looks it up. If the layout's view with this id is of another class,
   * bind fails with ClassCastException, not the missing-view message.
   */
  @NonNull
  public final ImageButton btnSwitchIme;

  @NonNull
  public final Button key123;

  @NonNull
  public final Button keyA;

  @NonNull
  public final Button keyB;

  @NonNull
  public final Button keyC;

  @NonNull
  public final Button keyD;

  /**
   * One of three ImageButtons here, with btnSwitchIme and keyShift. All other keys are Buttons.
   */
  @NonNull
  public final ImageButton keyDelete;

  @NonNull
  public final Button keyE;

  @NonNull
  public final Button keyF;

  @NonNull
  public final Button keyG;

  @NonNull
  public final Button keyH;

  @NonNull
  public final Button keyI;

  @NonNull
  public final Button keyJ;

  @NonNull
  public final Button keyK;

  @NonNull
  public final Button keyL;

  @NonNull
  public final Button keyM;

  @NonNull
  public final Button keyN;

  @NonNull
  public final Button keyO;

  @NonNull
  public final Button keyP;

  @NonNull
  public final Button keyQ;

  @NonNull
  public final Button keyR;

  @NonNull
  public final Button keyReturn;

  @NonNull
  public final Button keyS;

  /**
   * Looked up as an ImageButton in bind, so the same type rule as btnSwitchIme applies.
   */
  @NonNull
  public final ImageButton keyShift;

  @NonNull
  public final Button keySpace;

  @NonNull
  public final Button keyT;

  @NonNull
  public final Button keyU;

  @NonNull
  public final Button keyV;

  @NonNull
  public final Button keyW;

  @NonNull
  public final Button keyX;

  @NonNull
  public final Button keyY;

  @NonNull
  public final Button keyZ;

  /**
   * Only bind calls this, after checking each view for null. The arguments are matched by
   * position, so the parameter order must stay in step with the new call in bind. Swapping two
   * Button parameters would still compile but would cross the fields.
   */
  private PinQwertyKeyboardBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnSwitchIme, @NonNull Button key123, @NonNull Button keyA,
      @NonNull Button keyB, @NonNull Button keyC, @NonNull Button keyD,
      @NonNull ImageButton keyDelete, @NonNull Button keyE, @NonNull Button keyF,
      @NonNull Button keyG, @NonNull Button keyH, @NonNull Button keyI, @NonNull Button keyJ,
      @NonNull Button keyK, @NonNull Button keyL, @NonNull Button keyM, @NonNull Button keyN,
      @NonNull Button keyO, @NonNull Button keyP, @NonNull Button keyQ, @NonNull Button keyR,
      @NonNull Button keyReturn, @NonNull Button keyS, @NonNull ImageButton keyShift,
      @NonNull Button keySpace, @NonNull Button keyT, @NonNull Button keyU, @NonNull Button keyV,
      @NonNull Button keyW, @NonNull Button keyX, @NonNull Button keyY,
      @NonNull Button keyZ) {
    this.rootView = rootView;
    this.btnSwitchIme = btnSwitchIme;
    this.key123 = key123;
    this.keyA = keyA;
    this.keyB = keyB;
    this.keyC = keyC;
    this.keyD = keyD;
    this.keyDelete = keyDelete;
    this.keyE = keyE;
    this.keyF = keyF;
    this.keyG = keyG;
    this.keyH = keyH;
    this.keyI = keyI;
    this.keyJ = keyJ;
    this.keyK = keyK;
    this.keyL = keyL;
    this.keyM = keyM;
    this.keyN = keyN;
    this.keyO = keyO;
    this.keyP = keyP;
    this.keyQ = keyQ;
    this.keyR = keyR;
    this.keyReturn = keyReturn;
    this.keyS = keyS;
    this.keyShift = keyShift;
    this.keySpace = keySpace;
    this.keyT = keyT;
    this.keyU = keyU;
    this.keyV = keyV;
    this.keyW = keyW;
    this.keyX = keyX;
    this.keyY = keyY;
    this.keyZ = keyZ;
  }

  /**
   * Covariant override of ViewBinding.getRoot, giving callers the LinearLayout without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent and no attachment, so the caller must add getRoot() to a container itself.
   */
  @NonNull
  public static PinQwertyKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PinQwertyKeyboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false because LayoutInflater.inflate returns the parent, not the layout
    // root, when it is true. bind needs the layout root. A given parent still provides the root's
    // LayoutParams.
    View root = inflater.inflate(R.layout.pin_qwerty_keyboard, parent, false);
    // attachToParent true requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a root inflated elsewhere, provided it is a LinearLayout containing every id
   * checked below.
   */
  @NonNull
  public static PinQwertyKeyboardBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id still in "id".
    int id;
    // Breaking out of this block skips the constructor call and falls through to the error code,
    // so a failed lookup never reaches the return.
    missingId: {
      id = R.id.btn_switch_ime;
      // The generic result of findChildViewById is cast to the declared type here. Null means no
      // view with this id was found below rootView.
      ImageButton btnSwitchIme = ViewBindings.findChildViewById(rootView, id);
      if (btnSwitchIme == null) {
        break missingId;
      }

      // The checks follow field-name order, not keyboard rows. key_delete comes between key_d and
      // key_e, and key_return, key_shift and key_space sit among the letters, which decides the id
      // reported when several are missing.
      id = R.id.key_123;
      Button key123 = ViewBindings.findChildViewById(rootView, id);
      if (key123 == null) {
        break missingId;
      }

      id = R.id.key_a;
      Button keyA = ViewBindings.findChildViewById(rootView, id);
      if (keyA == null) {
        break missingId;
      }

      id = R.id.key_b;
      Button keyB = ViewBindings.findChildViewById(rootView, id);
      if (keyB == null) {
        break missingId;
      }

      id = R.id.key_c;
      Button keyC = ViewBindings.findChildViewById(rootView, id);
      if (keyC == null) {
        break missingId;
      }

      id = R.id.key_d;
      Button keyD = ViewBindings.findChildViewById(rootView, id);
      if (keyD == null) {
        break missingId;
      }

      id = R.id.key_delete;
      ImageButton keyDelete = ViewBindings.findChildViewById(rootView, id);
      if (keyDelete == null) {
        break missingId;
      }

      id = R.id.key_e;
      Button keyE = ViewBindings.findChildViewById(rootView, id);
      if (keyE == null) {
        break missingId;
      }

      id = R.id.key_f;
      Button keyF = ViewBindings.findChildViewById(rootView, id);
      if (keyF == null) {
        break missingId;
      }

      id = R.id.key_g;
      Button keyG = ViewBindings.findChildViewById(rootView, id);
      if (keyG == null) {
        break missingId;
      }

      id = R.id.key_h;
      Button keyH = ViewBindings.findChildViewById(rootView, id);
      if (keyH == null) {
        break missingId;
      }

      id = R.id.key_i;
      Button keyI = ViewBindings.findChildViewById(rootView, id);
      if (keyI == null) {
        break missingId;
      }

      id = R.id.key_j;
      Button keyJ = ViewBindings.findChildViewById(rootView, id);
      if (keyJ == null) {
        break missingId;
      }

      id = R.id.key_k;
      Button keyK = ViewBindings.findChildViewById(rootView, id);
      if (keyK == null) {
        break missingId;
      }

      id = R.id.key_l;
      Button keyL = ViewBindings.findChildViewById(rootView, id);
      if (keyL == null) {
        break missingId;
      }

      id = R.id.key_m;
      Button keyM = ViewBindings.findChildViewById(rootView, id);
      if (keyM == null) {
        break missingId;
      }

      id = R.id.key_n;
      Button keyN = ViewBindings.findChildViewById(rootView, id);
      if (keyN == null) {
        break missingId;
      }

      id = R.id.key_o;
      Button keyO = ViewBindings.findChildViewById(rootView, id);
      if (keyO == null) {
        break missingId;
      }

      id = R.id.key_p;
      Button keyP = ViewBindings.findChildViewById(rootView, id);
      if (keyP == null) {
        break missingId;
      }

      id = R.id.key_q;
      Button keyQ = ViewBindings.findChildViewById(rootView, id);
      if (keyQ == null) {
        break missingId;
      }

      id = R.id.key_r;
      Button keyR = ViewBindings.findChildViewById(rootView, id);
      if (keyR == null) {
        break missingId;
      }

      id = R.id.key_return;
      Button keyReturn = ViewBindings.findChildViewById(rootView, id);
      if (keyReturn == null) {
        break missingId;
      }

      id = R.id.key_s;
      Button keyS = ViewBindings.findChildViewById(rootView, id);
      if (keyS == null) {
        break missingId;
      }

      // Looked up as an ImageButton, the third along with btn_switch_ime and key_delete.
      id = R.id.key_shift;
      ImageButton keyShift = ViewBindings.findChildViewById(rootView, id);
      if (keyShift == null) {
        break missingId;
      }

      id = R.id.key_space;
      Button keySpace = ViewBindings.findChildViewById(rootView, id);
      if (keySpace == null) {
        break missingId;
      }

      id = R.id.key_t;
      Button keyT = ViewBindings.findChildViewById(rootView, id);
      if (keyT == null) {
        break missingId;
      }

      id = R.id.key_u;
      Button keyU = ViewBindings.findChildViewById(rootView, id);
      if (keyU == null) {
        break missingId;
      }

      id = R.id.key_v;
      Button keyV = ViewBindings.findChildViewById(rootView, id);
      if (keyV == null) {
        break missingId;
      }

      id = R.id.key_w;
      Button keyW = ViewBindings.findChildViewById(rootView, id);
      if (keyW == null) {
        break missingId;
      }

      id = R.id.key_x;
      Button keyX = ViewBindings.findChildViewById(rootView, id);
      if (keyX == null) {
        break missingId;
      }

      id = R.id.key_y;
      Button keyY = ViewBindings.findChildViewById(rootView, id);
      if (keyY == null) {
        break missingId;
      }

      id = R.id.key_z;
      Button keyZ = ViewBindings.findChildViewById(rootView, id);
      if (keyZ == null) {
        break missingId;
      }

      // Only reached after every lookup succeeded. The LinearLayout cast throws ClassCastException
      // if the root is some other view type.
      return new PinQwertyKeyboardBinding((LinearLayout) rootView, btnSwitchIme, key123, keyA, keyB,
          keyC, keyD, keyDelete, keyE, keyF, keyG, keyH, keyI, keyJ, keyK, keyL, keyM, keyN, keyO,
          keyP, keyQ, keyR, keyReturn, keyS, keyShift, keySpace, keyT, keyU, keyV, keyW, keyX, keyY,
          keyZ);
    }
    // This names the first missing view in full, for example "com.telmelio.ai:id/key_q". The exception
    // type is NullPointerException, not a layout-specific one.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means no partly filled binding is ever returned. The message is the fixed
    // prefix followed by the resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
