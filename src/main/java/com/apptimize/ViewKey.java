/*
 * Value key that identifies a view by name, view class, parent class and id, any of which may be
 * null. equals and hashCode read the same four fields, so equal keys hash alike and the type works
 * as a map key.
 */
package com.apptimize;

class ViewKey {
    private final String name;
    private final Class<?> parentClass;
    private final Integer id;
    private final Class<?> viewClass;

    public ViewKey(String name, Class<?> viewClass, Class<?> parentClass, Integer id) {
        this.name = name;
        this.viewClass = viewClass;
        this.parentClass = parentClass;
        this.id = id;
    }

    /**
     * Two nulls count as equal for each field. A subclass instance never equals a plain ViewKey,
     * because the runtime classes must match.
     */
    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        ViewKey viewKey = (ViewKey) other;
        if (this.name != null) {
            if (!this.name.equals(viewKey.name)) {
                return false;
            }
        } else if (viewKey.name != null) {
            return false;
        }
        if (this.viewClass != null) {
            if (!this.viewClass.equals(viewKey.viewClass)) {
                return false;
            }
        } else if (viewKey.viewClass != null) {
            return false;
        }
        if (this.id != null ? !this.id.equals(viewKey.id) : viewKey.id != null) {
            return false;
        }
        return this.parentClass != null ? this.parentClass.equals(viewKey.parentClass) : viewKey.parentClass == null;
    }

    /**
     * Combines the field hashes with multipliers 31, 37 and 41, counting null as 0. With only a
     * name of hash h, the result is 41*37*31*h = 47027*h. When KeyFlags.active is set, each call
     * also flips FlagState.toggled.
     */
    @Override // java.lang.Object
    public int hashCode() {
        boolean active = KeyFlags.active;
        int result = this.name != null ? this.name.hashCode() : 0;
        int hash = (41 * ((37 * ((31 * result) + (this.viewClass != null ? this.viewClass.hashCode() : 0))) + (this.parentClass != null ? this.parentClass.hashCode() : 0))) + (this.id != null ? this.id.hashCode() : 0);
        if (active) {
            FlagState.toggled = !FlagState.toggled;
        }
        return hash;
    }
}
