/*
 * Builds the AlgoX inputs that supply sender data to a rule computation job. The constructor takes
 * the compute rule and analysis model from the business DTO and passes them to a sender build
 * executor. It stores the resulting array in a final field, so every getter call returns the same
 * array.
 */
package kd.fi.pa.enginealgox.model.job;

import kd.bos.algo.Input;
import kd.fi.pa.engine.executor.ComputeSenderBuildExecutor;
import kd.fi.pa.enginealgox.model.business.ComputeBusinessDTO;
import kd.fi.pa.enginealgox.model.config.AnalysisModelConfigDTO;
import kd.fi.pa.enginealgox.model.config.ComputeRuleConfigDTO;

/**
 * 规则计算job封装
 *
 */
public class ComputeJobDTO {

    // 提供数据的sender
    private final Input[] senderInputs;

    /**
     * Inputs are built eagerly, so any exception from the executor propagates out of this
     * constructor.
     */
    public ComputeJobDTO(ComputeBusinessDTO businessDTO) {
        this.senderInputs = buildSenderInput(businessDTO);
    }


    private Input[] buildSenderInput(ComputeBusinessDTO businessDTO) {
        AnalysisModelConfigDTO modelConfigDTO = businessDTO.getModelConfigDTO();
        ComputeRuleConfigDTO computeRuleConfigDTO = businessDTO.getComputeRuleConfigDTO();

        ComputeSenderBuildExecutor computeSenderExecutor = new ComputeSenderBuildExecutor(
            computeRuleConfigDTO.getComputeRule(), modelConfigDTO.getAnalysisModel());
        return computeSenderExecutor.buildAlgoXInputs(businessDTO, businessDTO.getLogConfigDTO());
    }

    public Input[] getSenderInputs() {
        return senderInputs;
    }
}
