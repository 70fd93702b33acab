/*
 * Adjusts an in-memory prediction model so that subjects whose amounts come from outside the
 * model's own formulas are treated as stock in/out input. Two entry points each collect a set of
 * subject ids: one from the edited entries of a prediction record, the other from the subject
 * members of chat-model report data. Both pass that set to updateToStockInOut, which rewrites the
 * input type on the matching formula/summary items of the DTO passed in.
 * getLastLevelStockInOutSubjectIds reads the same item list, so it reflects whatever input types
 * the model holds when the returned set is read.
 */
package kd.tmc.cff.business.helper;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cff.business.dto.FundPlanSystem;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.business.dto.analysereport.AnalyseReportQueryDTO;
import kd.tmc.cff.business.dto.analysereport.GPTReportDataDTO;
import kd.tmc.cff.business.repository.ForecastDetailRepository;
import kd.tmc.cff.common.enums.DimensionType;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 预测记录(预测底稿)与大模型会话结果对预测模型的科目更新
 */
public class PredictionRecordHelper {

    /**
     * 没有下级的存量收支预测项科目。集合按读取时的模型给出：之后由 doCalculateSubjectUpdate 改为存量收支项的科目也在其中，
     * 所以先取集合再更新模型，与先更新再取集合，结果一致
     */
    public static Set<Long> getLastLevelStockInOutSubjectIds(PredictionModelDTO modelDTO, FundPlanSystem system) {
        // The returned set is a read-only view, not a snapshot. Each iterator() and size() call
        // reruns the stream over the model's current item list. contains() is inherited from
        // AbstractSet and walks the iterator. Repeated reads therefore cost a full pass each time.
        return new AbstractSet<Long>() {
            @Override
            public Iterator<Long> iterator() {
                return lastLevelStockInOutSubjectIds(modelDTO).iterator();
            }

            @Override
            public int size() {
                return lastLevelStockInOutSubjectIds(modelDTO).size();
            }
        };
    }

    /**
     * A subject qualifies only if its item is stock in/out and has no child items. Child lists are
     * built by PredictionModelRepository.loadModel. An item whose subject is the parent of any
     * other item is excluded even if it is stock in/out.
     */
    private static Set<Long> lastLevelStockInOutSubjectIds(PredictionModelDTO modelDTO) {
        return modelDTO.getPredictionItemList().stream()
                .filter(i -> PredictionInputTypeEnum.isStockInOut(i.getPredictionInputType()))
                .filter(i -> EmptyUtil.isEmpty(i.getChildrenItem()))
                .map(PredictionModelDTO.PredictionItem::getSubjectId)
                .collect(Collectors.toSet());
    }

    /**
     * 预测记录查询时，记录中手工录入过金额的公式/汇总科目改为存量收支项，使录入的金额不再被公式或汇总覆盖；否则不做变更
     */
    public static void doCalculateSubjectUpdate(AnalyseReportQueryDTO queryDTO, PredictionModelDTO modelDTO,
                                                FundPlanSystem system) {
        // Returns early when the query does not target a prediction record or the record is
        // missing. In that case the model is left as loaded.
        DynamicObject record = ForecastDetailRepository.loadPredictRecord(queryDTO);
        if (record == null) {
            return;
        }
        // Only entries flagged edited contribute. Entries with the same subject collapse into one
        // id.
        Set<Long> editedSubjectIds = record.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> entry.getBoolean("edited"))
                .map(entry -> entry.getLong("subject"))
                .collect(Collectors.toSet());
        updateToStockInOut(modelDTO, editedSubjectIds);
    }

    /**
     * 大模型会话结果中出现的公式/汇总科目改为存量收支项，使会话给出的金额生效
     */
    public static void doCalculateSubjectUpdateByGPTSessionResult(PredictionModelDTO modelDTO, FundPlanSystem system,
                                                                  List<GPTReportDataDTO> reportDataDTOList) {
        if (EmptyUtil.isEmpty(reportDataDTOList)) {
            return;
        }
        // Subject values are read from the data's dimension info by the system's main subject
        // dimension id. A missing subject member yields a null element, which matches no item.
        Long subjectDimId = system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId();
        // The set holds whatever member objects are stored. Matching in updateToStockInOut uses
        // equals against item subject ids, so members must share the ids' boxed type to match.
        Set<Object> subjectIds = reportDataDTOList.stream()
                .map(i -> i.getDataDTO().getDimensionInfoBean().getMemberByDimensionId(subjectDimId))
                .collect(Collectors.toSet());
        updateToStockInOut(modelDTO, subjectIds);
    }

    /**
     * Accepts Set<?> so both the Long set and the Object set can be passed. Ids with no item in
     * the model are ignored. Items that are not formula or summary terms keep their type even if
     * listed.
     */
    private static void updateToStockInOut(PredictionModelDTO modelDTO, Set<?> subjectIds) {
        for (PredictionModelDTO.PredictionItem item : modelDTO.getPredictionItemList()) {
            if (PredictionInputTypeEnum.isFormulaOrSummaryTerm(item.getPredictionInputType())
                    && subjectIds.contains(item.getSubjectId())) {
                item.setPredictionInputType(PredictionInputTypeEnum.STOCK_IN_OUT);
            }
        }
    }
}
