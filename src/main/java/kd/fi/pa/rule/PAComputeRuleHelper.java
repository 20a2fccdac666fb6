/*
 * Moves analysis-model dimension data between form entry rows, per-dimension value columns and
 * JSON tags. getDimensionList resolves dimension numbers against a model's dimensions.
 * dimEntryToMap turns entry rows into one value list per dimension, and buildDimEntryFromMap
 * writes such lists back as new entry rows of a data model. getScopeMap reads a compute rule's
 * scope either from its condition entries, each reduced by conditionEntry to a dimension number
 * and an id list, or from a JSON tag.
 */
package kd.fi.pa.rule;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;

public class PAComputeRuleHelper {


	/**
	 * The result keeps the order of dimensionList; a number the model does not know becomes a null
	 * element, because Map.get returns null for it.
	 */
	public static List<Dimension> getDimensionList(Long analysisModelId, List<String> dimensionList) {
		AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModelId);
		LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
		return dimensionList.stream().map(dimensionMap::get).collect(Collectors.toList());

	}

	/**
	 * Each list holds one value per entry row, in row order. Base-data dimensions get two keys,
	 * for example "org" -> [id1, id2] with the referenced ids and "org.number" -> [c1, c2] with
	 * their codes; other dimensions store the raw field value.
	 */
	public static Map<String, List<Object>> dimEntryToMap(List<Dimension> dimensionList,
			DynamicObjectCollection entryList) {
		Map<String, List<Object>> dimMap = new HashMap<>(16);

		for (Dimension dimension : dimensionList) {
			boolean dataBaseType = dimension.getDimensionType().isDataBaseType();
			String number = dimension.getNumber();
			if (dataBaseType) {
				// Every row must reference an object in this field; an empty reference would make
				// getDynamicObject return null and the get call fail.
				List<Object> valIds = entryList.stream().map(t -> t.getDynamicObject(number).get("id")).collect(Collectors.toList());
				List<Object> valNumbers = entryList.stream().map(t ->  t.getDynamicObject(number).getString("number")).collect(Collectors.toList());
				dimMap.put(number,valIds);
				dimMap.put(number + ".number",valNumbers);
			} else {
				List<Object> valIds = entryList.stream().map(t -> t.get(number)).collect(Collectors.toList());
				dimMap.put(number,valIds);
			}

		}

		return dimMap;
	}

	/**
	 * 构造新的 分录行
	 *
	 * @param resultDimensionList 当前分析模型的维度列表
	 * @param dimValuesMap        分录数据
	 * @param model               表单对象
	 * @param entryKey            分录 key
	 */
	public static void buildDimEntryFromMap(final List<Dimension> resultDimensionList, Map<String, List<Object>> dimValuesMap,
			final IDataModel model,
			String entryKey) {

		// The row count comes from the first dimension's list, so resultDimensionList must not be
		// empty and its first number must be a key in dimValuesMap; no other list should be longer
		// than this count.
		int sourceEntryRowCount = dimValuesMap.get(resultDimensionList.get(0).getNumber()).size();

		if (sourceEntryRowCount > 0) {
			// All new rows and values are set between beginInit and endInit; endInit is only
			// reached when no call in between throws.
			model.beginInit();
			model.batchCreateNewEntryRow(entryKey, sourceEntryRowCount);
			for (Dimension dimension : resultDimensionList) {
				String number = dimension.getNumber();
				List<Object> valList = dimValuesMap.get(number);
				// Dimensions with no list in the map are skipped and keep default values; the
				// ".number" keys from dimEntryToMap are never read here.
				if (null != valList) {
					for (int i = 0; i < valList.size(); i++) {
						model.setValue(number, valList.get(i), i);
					}
				}

			}
			model.endInit();
		}
	}


	/**
	 * A null or empty tag gives an immutable empty map; otherwise the JSON is parsed as a raw Map.
	 */
	public static Map<String, List<Object>> fromJsonDimension(String dimensionTag) {
		return StringUtils.isNotEmpty(dimensionTag) ? SerializationUtils.fromJsonString(dimensionTag, Map.class) : Collections.emptyMap();
	}

	public static Map<String, List<Object>> getScopeMap(DynamicObject pacomputerule){
		if(pacomputerule.getBoolean("isconditionscope")){
			// When two condition rows name the same dimension, the merge function keeps the first
			// row's ids.
			return pacomputerule.getDynamicObjectCollection("conditiondimentry").stream().map(PAComputeRuleHelper::conditionEntry)
				.collect(Collectors.toMap(t->t.item1,t->t.item2,(p,q)->p));
		}else{
			String dimensionScope = pacomputerule.getString("computedimensionscope_tag");

			return StringUtils.isNotEmpty(dimensionScope) ? SerializationUtils.fromJsonString(dimensionScope, Map.class) : Collections.emptyMap();
		}
	}

	/**
	 * Only the IN operator carries values: its tag is parsed as JSON and its "id" list is used, or
	 * an empty list if that key is missing. Any other operator returns the dimension with an empty
	 * list.
	 */
	private static Tuple<String, List<Object>> conditionEntry(DynamicObject condition){
		String dimNum = condition.getDynamicObject("condimension").getString("number");
		String dimTag = condition.getString("condimensiontext_tag");
		String oper = condition.getString("concondition");
		FilterConditionEnum filterConditionEnum = FilterConditionEnum.getFilterConditionEnum(oper);
		if(filterConditionEnum==FilterConditionEnum.IN){
			Map<String,List<Object>> valueMap = SerializationUtils.fromJsonString(dimTag,Map.class);
			return Tuple.create(dimNum,valueMap.getOrDefault("id",Collections.emptyList()));
		}
		return Tuple.create(dimNum,Collections.emptyList());
	}
}
