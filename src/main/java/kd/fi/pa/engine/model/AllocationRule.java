package kd.fi.pa.engine.model;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 分摊规则: one allocation rule loaded from "pa_allocationrule". Its sender rows are the model's
 * summary rows within the sender entry; their allocation measures are split over the receivers
 * that the share basis (a share factor or a share indicator) yields.
 */
public class AllocationRule extends AbstractRule {

    private static final long serialVersionUID = -3326615950839137410L;

    /** 分摊依据: 分摊因子 */
    public static final String SHARE_BASIS_FACTOR = "1";

    /** 分摊依据: 分摊指标 */
    public static final String SHARE_BASIS_INDEX = "2";

    private String number;
    private DynamicObject analysisModel;
    private String shareBasis;
    private DynamicObject shareFactor;
    private DynamicObject shareIndex;
    private List<String> allocationMeasureNumbers;
    private DynamicObjectCollection relatedGroupDim;
    private Set<String> relatedGroupDimNums;
    private String limitType;
    private String tailDifferenceType;
    private DynamicObjectCollection senderEntry;
    private DynamicObjectCollection receiverEntry;
    private DynamicObjectCollection receiverLimitEntry;

    @Override
    public IRule createModel(Long id) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "pa_allocationrule");
        AllocationRule rule = new AllocationRule();
        rule.number = dy.getString("number");
        rule.analysisModel = BusinessDataServiceHelper.loadSingle(dy.getLong("analysismodel_id"), "pa_analysismodel");
        rule.shareBasis = dy.getString("sharebasis");
        rule.shareFactor = dy.getDynamicObject("sharefactor");
        rule.shareIndex = dy.getDynamicObject("shareindex");
        rule.allocationMeasureNumbers = dy.getDynamicObjectCollection("allocationmeasure").stream()
            .map(t -> t.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
        rule.relatedGroupDim = dy.getDynamicObjectCollection("relatedgroupdim");
        rule.relatedGroupDimNums = rule.relatedGroupDim.stream()
            .map(t -> t.getDynamicObject("fbasedataid").getString("number"))
            .collect(Collectors.toCollection(LinkedHashSet::new));
        rule.limitType = dy.getString("limittype");
        rule.tailDifferenceType = dy.getString("taildifferencetype");
        rule.senderEntry = dy.getDynamicObjectCollection("senderentry");
        rule.receiverEntry = dy.getDynamicObjectCollection("receiverentry");
        rule.receiverLimitEntry = dy.getDynamicObjectCollection("receiverlimitentry");
        return rule;
    }

    public String getNumber() {
        return number;
    }

    public DynamicObject getAnalysisModel() {
        return analysisModel;
    }

    /** SHARE_BASIS_FACTOR or SHARE_BASIS_INDEX. */
    public String getShareBasis() {
        return shareBasis;
    }

    public DynamicObject getShareFactor() {
        return shareFactor;
    }

    public DynamicObject getShareIndex() {
        return shareIndex;
    }

    /** Numbers of the measures whose values are split over the receivers. */
    public List<String> getAllocationMeasureNumbers() {
        return allocationMeasureNumbers;
    }

    /** 相关维度: rows of the multi-basedata field, each holding a pa_dimension in fbasedataid. */
    public DynamicObjectCollection getRelatedGroupDim() {
        return relatedGroupDim;
    }

    /** Numbers of the related dimensions: a sender row goes only to receivers with its values of them. */
    public Set<String> getRelatedGroupDimNums() {
        return relatedGroupDimNums;
    }

    /** "1" keeps only receivers matching a limit row, "0" drops them. */
    public String getLimitType() {
        return limitType;
    }

    /** A TailDifferenceTypeEnum code. */
    public String getTailDifferenceType() {
        return tailDifferenceType;
    }

    /** Rows of senddimension and senddimvalue (comma-separated values) bounding the sender rows. */
    public DynamicObjectCollection getSenderEntry() {
        return senderEntry;
    }

    public DynamicObjectCollection getReceiverEntry() {
        return receiverEntry;
    }

    /** Rows whose receiverlimit_tag is a JSON object of dimension number to value. */
    public DynamicObjectCollection getReceiverLimitEntry() {
        return receiverLimitEntry;
    }
}
