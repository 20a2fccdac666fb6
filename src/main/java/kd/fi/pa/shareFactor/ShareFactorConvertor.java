/*
 * Connects a share factor record with the share-factor-period bill. generateShareFactorBill takes
 * the factor from the open bill or from a single list selection, checks it with verify, then opens
 * a new period bill and passes the factor's id as a custom parameter. On that new form,
 * convertValue reads the parameter back. It loads the factor, or takes it from the parent bill
 * when the id is 0, and copies the shared fields plus the renamed fields in specialKeysMapping.
 * lockConvertField then disables those same fields. convertDynamicObject builds a period object
 * straight from a factor and a period, without any form.
 */
package kd.fi.pa.shareFactor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.arrange.helper.CodeRuleHelper;
import kd.fi.pa.enums.ShareFactorTypeEnum;

public class ShareFactorConvertor {
	/**
	 * CustomParamKey and ActionKey hold the same string: the value written under ActionKey when
	 * the form opens is read back under CustomParamKey, so both must stay equal.
	 */
	public static final String CustomParamKey = "setsharefactor_period";
                    public static final String ActionKey = "setsharefactor_period";
                    /**
                     * Fields that have the same key on both entities and are copied one to one;
                     * the list is read-only.
                     */
                    public static final List<String> convertFieldKeys;
                    /**
                     * Maps a share factor key to the differently named period key; "id" ->
                     * "sharefactor" makes the period form point back to its source factor.
                     */
                    public static final Map<String, String> specialKeysMapping;


                    static {
	                    List<String> fieldKeyList = Arrays.asList("analysis_system",
	                                                              "analysis_model",
	                                                              "dimension",
	                                                              "unitfield",
	                                                              "factortype");
	                    // 一定需要转换的字段
	                    convertFieldKeys = Collections.unmodifiableList(fieldKeyList);

	                    Map<String, String> keysMapping = new HashMap<>();
	                    keysMapping.put("id", "sharefactor");
	                    specialKeysMapping = Collections.unmodifiableMap(keysMapping);
                    }


                    /**
                     * Checks run in order and stop at the first failure, which shows a tip and
                     * returns false. The factor type must be PERIOD, the record must already exist
                     * in pa_sharefactor, and the share_factor_entry entry must be empty. Only the
                     * first message differs between a bill view and a list view.
                     */
                    private static boolean verify(DynamicObject billEntity, IFormView view) {

	                    String factortype = billEntity.getString("factortype");
	                    if (!ShareFactorTypeEnum.PERIOD.getCode().equals(factortype)) {
		                    String msg;
		                    if (view instanceof IBillView) {
			                    msg = ResManager.loadKDString("只有期间类型的分摊因子才允许按期间设置因子值。",
			                                                  "ShareFactorConvertor_0",
			                                                  "fi-pa-business");
		                    } else {
			                    msg = ResManager.loadKDString("请选择期间类型的分摊因子。",
			                                                  "ShareFactorConvertor_1",
			                                                  "fi-pa-business");

		                    }
		                    view.showTipNotification(msg);
		                    return false;
	                    }

	                    Object pkValue = billEntity.getPkValue();
	                    boolean exists = QueryServiceHelper.exists("pa_sharefactor", pkValue);
	                    if (!exists) {
		                    view.showTipNotification(ResManager.loadKDString("请先保存分摊因子。",
		                                                                     "ShareFactorConvertor_2",
		                                                                     "fi-pa-business"));
		                    return false;
	                    }

	                    DynamicObjectCollection dynamicObjectCollection = billEntity.getDynamicObjectCollection("share_factor_entry");
	                    // A factor that already has rows in this entry is rejected.
	                    if (dynamicObjectCollection != null && dynamicObjectCollection.size() != 0) {
		                    // 分摊因子.分摊因子值页签有数据
		                    view.showTipNotification(ResManager.loadKDString("历史创建的期间类型分摊因子不支持该操作，请重新选择。",
		                                                                     "ShareFactorConvertor_3",
		                                                                     "fi-pa-business"));
		                    return false;
	                    }

	                    return true;
                    }


                    /**
                     * 根据当前分摊因子打开分摊因子期间新增页面
                     *
                     * @param view 表单上下文
                     */
                    public static void generateShareFactorBill(IFormView view) {

	                    DynamicObject billEntity;
	                    if (view instanceof IBillView) {
		                    // 从分摊因子表单入口
		                    IDataModel model = view.getModel();
		                    billEntity = model.getDataEntity(true);
	                    } else if (view instanceof IListView) {

		                    IListView listView = (IListView) view;
		                    // Rows with a null primary key are dropped, and exactly one key must
		                    // remain; with none or several, a tip is shown and nothing opens.
		                    List<Object> collect = listView.getSelectedRows()
		                                                   .stream()
		                                                   .filter(l -> l.getPrimaryKeyValue() != null)
		                                                   .map(ListSelectedRow::getPrimaryKeyValue)
		                                                   .collect(Collectors.toList());
		                    if(collect.size()!=1){
			                    listView.showTipNotification(ResManager.loadKDString("请选择一条数据进行操作。",
			                                                                         "ShareFactorConvertor_4",
			                                                                         "fi-pa-business"));
			                		return;
		                    }

		                    billEntity = BusinessDataServiceHelper.loadSingle(collect.get(0), "pa_sharefactor");
	                    } else {
		                    // Views that are neither bill nor list views are ignored without a
		                    // message.
		                    return;
	                    }

	                    if (!verify(billEntity, view)) {
		                    return;
	                    }
	                    // 向子流程传参值
	                    Object pkValue = billEntity.getPkValue();

	                    BillShowParameter showParameter = new BillShowParameter();
	                    showParameter.setFormId("pa_sharefactor_period");
	                    showParameter.setStatus(OperationStatus.ADDNEW);
	                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
	                    // A null key is sent as 0L; convertValue reads 0 as "take the factor from
	                    // the parent bill view".
	                    showParameter.setCustomParam(ActionKey, pkValue == null ? 0L : pkValue);
	                    view.showForm(showParameter);
                    }


                    /**
                     * 使用分摊因子的值填充
                     */
                    public static void convertValue(IFormView view) {

	                    // With no parameter, the form was not opened through
	                    // generateShareFactorBill and nothing is filled.
	                    Object pkValue = view.getFormShowParameter().getCustomParam(CustomParamKey);
	                    if (pkValue != null) {

		                    DynamicObject shareFactorEntity = null;
		                    // Parsing via toString accepts a Long or a numeric string; any other
		                    // text throws NumberFormatException.
		                    long pk = Long.parseLong(pkValue.toString());
		                    if (pk == 0L) {
			                    // 从父页面传入时 ID 为 0，也不为空
			                    IFormView parentView = view.getParentView();
			                    // For id 0, the parent must be a pa_sharefactor bill view;
			                    // otherwise the method returns without filling anything.
			                    if (parentView instanceof IBillView && "pa_sharefactor".equals(parentView.getEntityId())) {
				                    shareFactorEntity = parentView.getModel().getDataEntity(true);
			                    } else {
				                    return;
			                    }
		                    } else {
			                    shareFactorEntity = BusinessDataServiceHelper.loadSingle(pkValue, "pa_sharefactor");
		                    }


		                    IDataModel model = view.getModel();
		                    for (String fieldKey : convertFieldKeys) {
			                    model.setValue(fieldKey, shareFactorEntity.get(fieldKey));
		                    }

		                    /*
		                      分摊因子的单据头上的字段，与 分摊因子期间的单据头上的字段，
		                      有相同作用的，其命名不一致，在此做一个转换
		                     */
		                    Set<Map.Entry<String, String>> keyEntries = specialKeysMapping.entrySet();
		                    for (Map.Entry<String, String> next : keyEntries) {
			                    String keyOfShareFactor = next.getKey();
			                    String keyOfShareFactor_Period = next.getValue();
			                    // For example, the factor's "id" value is set into the period
			                    // form's "sharefactor" field.
			                    model.setValue(keyOfShareFactor_Period, shareFactorEntity.get(keyOfShareFactor));
		                    }
	                    }

                    }


                    /**
                     * Returns a new, unsaved period object. The multi-value "dimension" field is
                     * copied row by row and the other shared fields are set directly. It then gets
                     * references to the factor and the period, a new global id, a bill number and
                     * billstatus "C".
                     */
                    public static DynamicObject convertDynamicObject(DynamicObject shareFactor, DynamicObject period) {
	                    DynamicObject sharePeriod = BusinessDataServiceHelper.newDynamicObject("pa_sharefactor_period");
	                    for (String fieldKey : convertFieldKeys) {
		                    if ("dimension".equals(fieldKey)) {
			                    DynamicObjectCollection list = shareFactor.getDynamicObjectCollection("dimension");
			                    for (DynamicObject object : list) {
				                    // New rows are added to the period's own collection and only
				                    // the two id columns are copied; the source rows are not
				                    // reused.
				                    DynamicObject baseData = sharePeriod.getDynamicObjectCollection("dimension").addNew();
				                    baseData.set("fbasedataid", object.get("fbasedataid"));
				                    baseData.set("fbasedataid_id", object.get("fbasedataid_id"));
			                    }
		                    } else {
			                    sharePeriod.set(fieldKey, shareFactor.get(fieldKey));
		                    }

	                    }

	                    sharePeriod.set("sharefactor", shareFactor);
	                    sharePeriod.set("period", period);
	                    long id = DB.genGlobalLongId();
	                    sharePeriod.set("id", id);
	                    // With six S letters, SimpleDateFormat pads milliseconds to six digits, so
	                    // 123 ms appears as "000123" at the end.
	                    String now = new SimpleDateFormat("yyyyMMddHHmmssSSSSSS").format(new Date());
	                    String billNo = "PF" + now;
	                    // The "PF" + timestamp string and the new object, which already has its
	                    // fields and id set, go to CodeRuleHelper.generateNumber; whatever it
	                    // returns becomes the bill number.
	                    billNo = CodeRuleHelper.generateNumber("pa_sharefactor_period", sharePeriod, null, billNo);
	                    sharePeriod.set("billno",billNo);
	                    sharePeriod.set("billstatus","C");

	                    return sharePeriod;
                    }


                    public static void lockConvertField(IFormView view) {
	                    Object pkValue = view.getFormShowParameter().getCustomParam(CustomParamKey);
	                    if (pkValue != null) {
		                    // The static list is unmodifiable, so it is copied before the renamed
		                    // target keys are added. This local variable hides the static field of
		                    // the same name.
		                    List<String> convertFieldKeys = new ArrayList<>(ShareFactorConvertor.convertFieldKeys);
		                    convertFieldKeys.addAll(specialKeysMapping.values());

		                    view.setEnable(Boolean.FALSE, convertFieldKeys.toArray(new String[0]));
	                    }
                    }

}
