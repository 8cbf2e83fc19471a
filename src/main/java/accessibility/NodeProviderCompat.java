/*
 * Bridges the platform accessibility node provider to compat node objects. The no-argument
 * constructor builds a platform provider for the running version, and that provider forwards each
 * callback to this object's overridable methods and unwraps the compat nodes they return.
 * Subclasses override createNodeInfo, findByText, performActionOn and findFocusedNode to describe
 * a virtual view tree. Below Jelly Bean no provider is built, and getProvider returns null.
 */
package accessibility;

import android.os.Build;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import java.util.ArrayList;
import java.util.List;

public class NodeProviderCompat {
    /**
     * Holds the version-specific provider built by the default constructor, the object given to
     * the second constructor, or null.
     */
    private final Object provider;

    public NodeProviderCompat() {
        // The KitKat provider adds focus lookup on top of the Jelly Bean one, so the newer version
        // is checked first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            provider = new NodeProviderApi19(this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            provider = new NodeProviderApi16(this);
        } else {
            provider = null;
        }
    }

    public NodeProviderCompat(Object provider) {
        this.provider = provider;
    }

    /**
     * The base methods return null or false, meaning no node, no match, or action not handled,
     * until a subclass overrides them.
     */
    public AccessibilityNodeInfoCompat createNodeInfo(int virtualViewId) {
        return null;
    }

    public List<AccessibilityNodeInfoCompat> findByText(String text, int virtualViewId) {
        return null;
    }

    public boolean performActionOn(int virtualViewId, int action, Bundle arguments) {
        return false;
    }

    public AccessibilityNodeInfoCompat findFocusedNode(int focus) {
        return null;
    }

    public Object getProvider() {
        return provider;
    }

    static class NodeProviderApi16 extends AccessibilityNodeProvider {
        final NodeProviderCompat owner;

        NodeProviderApi16(NodeProviderCompat owner) {
            this.owner = owner;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            AccessibilityNodeInfoCompat compat =
                    owner.createNodeInfo(virtualViewId);
            // A null compat node stays null; otherwise the platform node wrapped inside it is
            // handed back.
            return compat == null ? null : compat.unwrap();
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(
                String text, int virtualViewId) {
            List<AccessibilityNodeInfoCompat> compat =
                    owner.findByText(text, virtualViewId);
            // A null list from findByText passes through as null rather than becoming an empty
            // list.
            if (compat == null) {
                return null;
            }
            List<AccessibilityNodeInfo> result = new ArrayList<>();
            int n = compat.size();
            for (int i = 0; i < n; i++) {
                // Each compat node is unwrapped in order, so the result has the same size and
                // order as the compat list.
                result.add(compat.get(i).unwrap());
            }
            return result;
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            return owner.performActionOn(virtualViewId, action, arguments);
        }
    }

    /**
     * Adds findFocus on top of the Jelly Bean provider, forwarding the requested focus type to
     * findFocusedNode and unwrapping its result.
     */
    static class NodeProviderApi19 extends NodeProviderApi16 {
        NodeProviderApi19(NodeProviderCompat owner) {
            super(owner);
        }

        @Override
        public AccessibilityNodeInfo findFocus(int focus) {
            AccessibilityNodeInfoCompat compat =
                    owner.findFocusedNode(focus);
            return compat == null ? null : compat.unwrap();
        }
    }
}
