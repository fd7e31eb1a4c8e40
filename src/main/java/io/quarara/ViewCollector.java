/*
 * Collects every view in a tree, root included, that a predicate accepts, by depth-first recursion
 * into ViewGroup children. All levels add to one shared HashSet, so results carry no order and no
 * duplicates.
 */
package io.quarara;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Set;

final class ViewCollector {

	static Set<View> collectMatching(View root, ViewPredicate predicate) {
		Set<View> matches = new HashSet<>();
		collectMatchingInto(root, predicate, matches);
		return matches;
	}

	private static Set<View> collectMatchingInto(View root, ViewPredicate predicate, Set<View> matches) {
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			// Children are visited before their parent is tested, giving a post-order walk.
			for (int i = 0; i < group.getChildCount(); i++) {
				collectMatchingInto(group.getChildAt(i), predicate, matches);
			}
		}
		if (predicate.matches(root)) {
			matches.add(root);
		}
		return matches;
	}

	public interface ViewPredicate {

		boolean matches(View view);

	}

}
