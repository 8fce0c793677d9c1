package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The variables the app declared, by name; one per name and type, the first declared. */
final class VariableRegistry {
    private static final Map<String, List<ApptimizeVar<?>>> variables = new HashMap<>();

    private VariableRegistry() {
    }

    static synchronized ApptimizeVar<?> register(ApptimizeVar<?> var) {
        final String name = VarAccessor.getName(var);
        List<ApptimizeVar<?>> declared = variables.get(name);
        if (declared == null) {
            declared = new ArrayList<>();
            variables.put(name, declared);
        }
        for (ApptimizeVar<?> existing : declared) {
            if (VarAccessor.getType(existing) == VarAccessor.getType(var)) {
                return existing;
            }
        }
        declared.add(var);
        return var;
    }

    static synchronized Map<String, List<ApptimizeVar<?>>> getAll() {
        final Map<String, List<ApptimizeVar<?>>> all = new HashMap<>();
        for (Map.Entry<String, List<ApptimizeVar<?>>> entry : variables.entrySet()) {
            all.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return all;
    }
}
