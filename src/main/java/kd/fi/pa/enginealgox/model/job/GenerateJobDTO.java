/*
 * The AlgoX input that supplies a data-generation job with its source rows, built once from the
 * business DTO when the job DTO is created.
 */
package kd.fi.pa.enginealgox.model.job;

import kd.bos.algo.Input;
import kd.fi.pa.enginealgox.model.business.GenerateBusinessDTO;
import kd.fi.pa.rule.PAGenerateRuleHelper;

/**
 * 数据生成job封装
 */
public class GenerateJobDTO {

    private final Input[] sourceInputs;

    public GenerateJobDTO(GenerateBusinessDTO businessDTO) {
        this.sourceInputs = new Input[]{PAGenerateRuleHelper.buildSourceInput(businessDTO)};
    }

    public Input[] getSourceInputs() {
        return sourceInputs;
    }
}
