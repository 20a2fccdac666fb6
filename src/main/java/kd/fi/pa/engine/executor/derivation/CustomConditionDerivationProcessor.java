/*
 * Sorts the configured entries into seq order once. Then, for each row, it evaluates them against
 * a map holding only the fields each entry lists, while tracking which targets have already
 * matched and which default each target falls back to. Filter scripts are compiled lazily on first
 * use and kept by entry index, in line with the entry list. Values of referenced objects come
 * through the platform cache and are memoized by field and id for the processor's lifetime.
 */
package kd.fi.pa.engine.executor.derivation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.algox.PARowXProcessor;
import kd.fi.pa.enginealgox.model.business.DerivationBusinessDTO;

/**
 * 自定义条件衍生: the custom entries are tried in seq order. For each target dimension, the first
 * entry whose filter script holds on the row sets the target to the row's value of the entry's
 * source dimension (an entry without one leaves the target as it is); when none holds, the target
 * takes the default value of its first entry. Scripts run on a JavaScript engine, the row bound as
 * the map {@code row} of the fields they read; a field "dim.prop" is the property of the object
 * the row's dimension value refers to.
 */
public class CustomConditionDerivationProcessor extends DerivationProcessor {

    private static final long serialVersionUID = 5804436272184217702L;

    private final List<Map<String, Object>> entryList;

    private final String summaryEntityNumber;

    /** referenced property values read so far, by "dim.prop#id" */
    private final Map<String, Object> refValueCache = new HashMap<>(16);

    /**
     * Transient, so the compiled scripts are not serialized; after deserialization this is null
     * again and getScriptList recompiles every script.
     */
    private transient List<CompiledScript> scriptList;

    public CustomConditionDerivationProcessor(DerivationBusinessDTO derivationBusinessDTO) {
        super(derivationBusinessDTO);
        Map<String, Map<String, Object>> customEntryMap = derivationBusinessDTO.getDerivationRuleConfigDTO().getCustomEntryMap();
        List<String> seqList = new ArrayList<>(customEntryMap.keySet());
        // Keys are seq numbers as text, sorted numerically so "2" comes before "10"; a key that is
        // not an integer makes Integer.valueOf throw.
        seqList.sort(Comparator.comparing(Integer::valueOf));
        this.entryList = new ArrayList<>();
        seqList.forEach(t -> entryList.add(customEntryMap.get(t)));
        this.summaryEntityNumber = derivationBusinessDTO.getModelConfigDTO().getAnalysisModelTable().buildSummaryEntityNum();
    }

    @Override
    public void derive(PARowXProcessor row) {
        Set<String> matchedTargets = new HashSet<>();
        Map<String, Object> defaultValues = new LinkedHashMap<>();
        for (int i = 0; i < entryList.size(); i++) {
            Map<String, Object> entry = entryList.get(i);
            String target = (String) entry.get("targetDimNumber");
            // Only the first entry seen for a target supplies its default; a basedata default
            // arrives as a map and is reduced to its id.
            if (!defaultValues.containsKey(target)) {
                Object defaultValue = entry.get("defaultValue");
                defaultValues.put(target, defaultValue instanceof Map ? ((Map<?, ?>) defaultValue).get("id") : defaultValue);
            }
            // Once a target has matched, its later entries are skipped without running their
            // scripts.
            if (matchedTargets.contains(target) || !matches(i, entry, row)) {
                continue;
            }
            matchedTargets.add(target);
            String source = (String) entry.get("sourceDimNumber");
            // Without a source the target keeps its current value, yet it still counts as matched,
            // so its default is not applied.
            if (source != null) {
                row.updateValue(target, toFieldValue(row, target, row.getValue(source)));
            }
        }
        // Defaults are written in the order the targets first appeared; a null default becomes the
        // field type's empty value.
        defaultValues.forEach((target, value) -> {
            if (!matchedTargets.contains(target)) {
                row.updateValue(target, toFieldValue(row, target, value));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private boolean matches(int index, Map<String, Object> entry, PARowXProcessor row) {
        Map<String, Object> values = new HashMap<>(8);
        for (String field : (Set<String>) entry.get("fieldNameSet")) {
            values.put(field, fieldValue(field, row));
        }
        try {
            CompiledScript script = getScriptList().get(index);
            Bindings bindings = script.getEngine().createBindings();
            bindings.put("row", values);
            // Any result other than Boolean true, such as null or a number, counts as no match.
            return Boolean.TRUE.equals(script.eval(bindings));
        } catch (ScriptException e) {
            // Compile errors also land here, since the first call compiles all scripts inside this
            // try.
            throw new KDBizException(ResManager.loadKDString("自定义条件脚本执行失败：%s", "CustomConditionDerivationProcessor_0",
                "fi-pa-business", e.getMessage()));
        }
    }

    private Object fieldValue(String field, PARowXProcessor row) {
        if (row.getRowMeta().getFieldIndex(field, false) >= 0 || !field.contains(".")) {
            return row.getValue(field);
        }
        // Splits at the first dot only: "org.parent.name" gives dimension "org" and property
        // "parent.name".
        String[] path = field.split("\\.", 2);
        Object id = row.getValue(path[0]);
        if (id == null) {
            return null;
        }
        // computeIfAbsent stores no null result, so a reference that yields null is loaded again
        // on each later row.
        return refValueCache.computeIfAbsent(field + "#" + id, k -> {
            // The dimension's property on the summary entity must be a basedata property; only the
            // wanted property is loaded.
            BasedataProp prop = (BasedataProp) EntityMetadataCache.getDataEntityType(summaryEntityNumber).findProperty(path[0]);
            DynamicObject ref = BusinessDataServiceHelper.loadSingleFromCache(id, prop.getBaseEntityId(), path[1]);
            return ref == null ? null : ref.get(path[1]);
        });
    }

    private List<CompiledScript> getScriptList() throws ScriptException {
        if (scriptList == null) {
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("nashorn");
            List<CompiledScript> scripts = new ArrayList<>(entryList.size());
            for (Map<String, Object> entry : entryList) {
                scripts.add(((Compilable) engine).compile((String) entry.get("scriptStr")));
            }
            scriptList = scripts;
        }
        return scriptList;
    }
}
