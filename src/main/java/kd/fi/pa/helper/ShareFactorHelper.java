/*
 * Builds share-factor entry rows from a join-table function configuration. buildFactorFromFunction
 * parses functionTag into a JoinTableDTO and queries its value with the factor type and period.
 * Each result row becomes a new entry holding the value, a JSON list of dimension DTOs and a
 * comma-joined key of dimension values.
 */
package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.pa.conf.JoinTableDTO;
import kd.fi.pa.conf.JoinTableServiceImpl;
import kd.fi.pa.dto.ShareFactorDimensionDTO;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;

/**
 * 自定义分摊因子
 */
public class ShareFactorHelper {

    public static DynamicObjectCollection buildFactorFromFunction(DynamicObject dataEntity, String functionTag, String factorType, Long period) {
        JoinTableDTO joinTableDTO = SerializationUtils.fromJsonString(functionTag, JoinTableDTO.class);
        JoinTableServiceImpl joinTableService = new JoinTableServiceImpl(joinTableDTO);

        // Pairs each selected dimension's number with its dimension type; the number is also the
        // column name read from each result row.
        List<Tuple<String, String>> dimList = dataEntity.getDynamicObjectCollection("dimension").stream()
                .map(t -> t.getDynamicObject("fbasedataid"))
                .map(t -> Tuple.create(t.getString("number"), t.getString("dimensiontype")))
                .collect(Collectors.toList());

        DynamicObjectCollection shareFactorEntry = dataEntity.getDynamicObjectCollection("share_factor_entry");
        // The result collection shares the entry type and parent of share_factor_entry but is
        // filled separately; this code never adds rows to the existing entry.
        DynamicObjectCollection resultEntry = new DynamicObjectCollection(shareFactorEntry.getDynamicObjectType(), shareFactorEntry.getParent());
        boolean isPeriodType = factorType.equals(ShareFactorTypeEnum.PERIOD.getCode());
        try (DataSet dataSet = joinTableService.queryDataSet("value", factorType, period)) {
            for (Row row : dataSet) {
                DynamicObject rowObj = resultEntry.addNew();
                rowObj.set("value", row.get("value"));
                List<ShareFactorDimensionDTO> factorDimensionDTOList = new ArrayList<>(10);
                StringBuilder valueBuilder = new StringBuilder();
                // Period factors put the period first in both the key and the DTO list, so period
                // 5 with dimensions a=x and b=y gives the key "5,x,y".
                if (isPeriodType) {
                    valueBuilder.append(',').append(period);
                    factorDimensionDTOList.add(new ShareFactorDimensionDTO("period", DimensionTypeEnum.DATABASE, period));
                }
                for (Tuple<String, String> item : dimList) {
                    String number = item.item1;
                    Object val = row.get(number);
                    valueBuilder.append(',').append(val);
                    ShareFactorDimensionDTO dto = new ShareFactorDimensionDTO(number, DimensionTypeEnum.getCode(item.item2), val);
                    factorDimensionDTOList.add(dto);
                }
                rowObj.set("dimensionjson_tag", SerializationUtils.toJsonString(factorDimensionDTOList));
                // substring(1) drops the leading comma that every append adds.
                rowObj.set("value_pks_tag", valueBuilder.substring(1));
            }
        }
        return resultEntry;
    }

}
