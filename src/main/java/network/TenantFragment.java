package network;

import androidx.fragment.app.DialogFragment;

/**
 * The tenant dialog that BleSetupActivity's tenant button shows (style and tag set by the caller).
 * Nothing in the app gives it content or reads anything back from it.
 */
public class TenantFragment extends DialogFragment {
}
