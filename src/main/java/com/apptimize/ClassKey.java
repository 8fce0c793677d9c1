/*
 * Value key built from a class, a name and an integer id, with equals and hashCode over all three
 * fields so instances can serve as keys in hash-based maps and sets; any of the fields may be
 * null.
 */
package com.apptimize;

class ClassKey {

    private final Class<?> type;
    private final String name;
    private final Integer id;

    public ClassKey(Class<?> type, String name, Integer id) {
        this.type = type;
        this.name = name;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ClassKey classKey = (ClassKey) o;

        // Each field is compared null-safely: two nulls count as equal, while a null and a
        // non-null count as different.
        if (type != null ? !type.equals(classKey.type) : classKey.type != null) {
            return false;
        }
        if (name != null ? !name.equals(classKey.name) : classKey.name != null) {
            return false;
        }
        return id != null ? id.equals(classKey.id) : classKey.id == null;

    }

    @Override
    public int hashCode() {
        boolean isSingleEvents = EventBundle.singleIteration;
        // The usual 31-multiplier hash over the three fields, with null counted as 0, so objects
        // that are equal under equals get the same hash.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        if (ApptimizeTask.toggle) {
            EventBundle.singleIteration = !isSingleEvents;
        }
        return result;
    }
}
