/* Stand-in for WebObjects' com.webobjects.eocontrol.EOAndQualifier: a small working replacement for this program (see README). */
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** True when all of its qualifiers are. */
public class EOAndQualifier extends EOQualifier {
	private static final long serialVersionUID = 1L;

	private final NSArray _qualifiers;

	public EOAndQualifier(NSArray qualifiers) {
		_qualifiers = new NSArray(qualifiers);
	}

	public NSArray qualifiers() {
		return _qualifiers;
	}

	/**
	 * Clauses on the same to-many relationship (e.g. customFields.definition and
	 * customFields.stringValue) must hold for one and the same destination object, as they would
	 * through one join in SQL.
	 */
	public boolean evaluateWithObject(Object object) {
		// Unlike WebObjects' EOAndQualifier, which evaluates each qualifier on its own so that two
		// clauses on one to-many key may be met by different destination objects, this stub groups
		// those key-value clauses by relationship and requires a single destination to meet them
		// all.
		Map<String, List<EOKeyValueQualifier>> byRelationship = new LinkedHashMap<>();
		for (Object q : _qualifiers) {
			if (q.getClass() == EOKeyValueQualifier.class) {
				String key = ((EOKeyValueQualifier)q).key();
				int dot = key.indexOf('.');
				if (dot > 0 && !key.substring(dot + 1).equals("count")) {
					byRelationship.computeIfAbsent(key.substring(0, dot), k -> new ArrayList<>()).add((EOKeyValueQualifier)q);
				}
			}
		}
		List<Object> grouped = new ArrayList<>();
		Map<String, Collection<?>> destinations = new LinkedHashMap<>();
		for (Map.Entry<String, List<EOKeyValueQualifier>> entry : byRelationship.entrySet()) {
			if (entry.getValue().size() > 1 && object != null && !(object instanceof Collection)) {
				Object value = NSKeyValueCoding.Utility.valueForKey(object, entry.getKey());
				if (value instanceof Collection) {
					destinations.put(entry.getKey(), (Collection<?>)value);
					grouped.addAll(entry.getValue());
				}
			}
		}
		for (Object q : _qualifiers) {
			if (!grouped.contains(q) && !((EOQualifier)q).evaluateWithObject(object)) {
				return false;
			}
		}
		for (Map.Entry<String, Collection<?>> entry : destinations.entrySet()) {
			List<EOQualifier> clauses = new ArrayList<>();
			for (EOKeyValueQualifier q : byRelationship.get(entry.getKey())) {
				clauses.add(new EOKeyValueQualifier(q.key().substring(entry.getKey().length() + 1), q.selector(), q.value()));
			}
			if (!_anyMatchesAll(entry.getValue(), clauses)) {
				return false;
			}
		}
		return true;
	}

	private static boolean _anyMatchesAll(Collection<?> objects, List<EOQualifier> clauses) {
		for (Object destination : objects) {
			boolean all = true;
			for (EOQualifier clause : clauses) {
				if (!clause.evaluateWithObject(destination)) {
					all = false;
					break;
				}
			}
			if (all) {
				return true;
			}
		}
		return false;
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		NSArray bound = _boundQualifiers(_qualifiers, bindings, requiresAll);
		if (bound == _qualifiers) {
			return this;
		}
		return bound.count() == 0 ? null : bound.count() == 1 ? (EOQualifier)bound.objectAtIndex(0) : new EOAndQualifier(bound);
	}

	/** The qualifiers with their bindings, unbound ones left out; the same array when nothing changed. */
	static NSArray _boundQualifiers(NSArray qualifiers, NSDictionary bindings, boolean requiresAll) {
		NSMutableArray<EOQualifier> bound = new NSMutableArray<>();
		boolean changed = false;
		for (Object q : qualifiers) {
			EOQualifier b = ((EOQualifier)q).qualifierWithBindings(bindings, requiresAll);
			changed |= b != q;
			if (b != null) {
				bound.addObject(b);
			}
		}
		return changed ? bound : qualifiers;
	}

	public void encodeWithKeyValueArchiver(EOKeyValueArchiver archiver) {
		archiver.encodeObject(_qualifiers, "qualifiers");
	}

	public static Object decodeWithKeyValueUnarchiver(EOKeyValueUnarchiver unarchiver) {
		return new EOAndQualifier((NSArray)unarchiver.decodeObjectForKey("qualifiers"));
	}

	@Override
	public String toString() {
		return _joined(_qualifiers, " and ");
	}

	static String _joined(NSArray qualifiers, String separator) {
		StringBuilder result = new StringBuilder("(");
		for (int i = 0; i < qualifiers.count(); i++) {
			result.append(i > 0 ? separator : "").append(qualifiers.objectAtIndex(i));
		}
		return result.append(")").toString();
	}
}
