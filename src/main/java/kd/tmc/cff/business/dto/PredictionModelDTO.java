/*
 * Holds a prediction model: its id, its owning system id and a flat list of every prediction item,
 * parents and children alike. Each item also keeps its parent subject id and its direct children.
 * Both queries walk only the flat list and never descend into childrenItem. getSubjectIds collects
 * the subject ids of items whose input type passes a test supplied by the caller. getFormulaMap
 * indexes formula and summary items by subject id. Both queries skip items that are null or have a
 * null subject id.
 */
package kd.tmc.cff.business.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.alibaba.fastjson.annotation.JSONField;

import kd.tmc.cff.common.enums.PredictionInputTypeEnum;

/**
 * 预测模型
 */
public class PredictionModelDTO {

    /**
     * 模型id
     */
    private Long id;

    /**
     * 所属体系id
     */
    private Long systemId;

    /**
     * 全部预测项（上级与下级平铺）
     */
    private List<PredictionItem> predictionItemList = new ArrayList<>(0);

    public PredictionModelDTO() {
    }

    /**
     * 获取输入类型满足条件的预测项科目id
     *
     * @param inputTypeTest 输入类型条件
     * @return 科目id集合
     */
    public Set<Long> getSubjectIds(Predicate<PredictionInputTypeEnum> inputTypeTest) {
        // A LinkedHashSet keeps first-seen order and drops repeated ids. For example, passing
        // items with subjects 5, 7, 5 give {5, 7}.
        Set<Long> subjectIds = new LinkedHashSet<>(16);
        if (predictionItemList == null) {
            return subjectIds;
        }
        for (PredictionItem item : predictionItemList) {
            // Null items and items without a subject id are skipped before the test runs, so the
            // predicate never sees them.
            if (item == null || item.getSubjectId() == null) {
                continue;
            }
            // The predicate receives the item's input type as stored, which may be null, so it
            // must handle null.
            if (inputTypeTest.test(item.getPredictionInputType())) {
                subjectIds.add(item.getSubjectId());
            }
        }
        return subjectIds;
    }

    /**
     * 获取公式项与汇总项，按科目id索引（同一科目取第一个）
     *
     * @return 科目id -> 预测项
     */
    @JSONField(serialize = false, deserialize = false)
    public Map<Long, PredictionItem> getFormulaMap() {
        // The map is kept out of JSON. Its iteration order follows the order of the item list.
        Map<Long, PredictionItem> formulaMap = new LinkedHashMap<>(16);
        if (predictionItemList == null) {
            return formulaMap;
        }
        for (PredictionItem item : predictionItemList) {
            if (item == null || item.getSubjectId() == null) {
                continue;
            }
            // PredictionInputTypeEnum.isFormulaOrSummaryTerm decides which input types qualify.
            if (PredictionInputTypeEnum.isFormulaOrSummaryTerm(item.getPredictionInputType())) {
                // putIfAbsent keeps the first item for each subject. If item A and then item B
                // both have subject 9, the map sends 9 to A and B is ignored.
                formulaMap.putIfAbsent(item.getSubjectId(), item);
            }
        }
        return formulaMap;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<PredictionItem> getPredictionItemList() {
        return predictionItemList;
    }

    /**
     * Null is accepted here, and both queries then return empty results.
     */
    public void setPredictionItemList(List<PredictionItem> predictionItemList) {
        this.predictionItemList = predictionItemList;
    }

    /**
     * 预测项
     */
    public static class PredictionItem {

        /**
         * 预测项id
         */
        private Long id;

        /**
         * 科目id
         */
        private Long subjectId;

        /**
         * 输入类型
         */
        private PredictionInputTypeEnum predictionInputType;

        /**
         * 输入模型（公式项为 {"expression": "..."} 的 JSON）
         */
        private String inputModel;

        /**
         * 上级科目id
         */
        private Long parentSubjectId;

        /**
         * 直接下级预测项
         */
        private List<PredictionItem> childrenItem = new ArrayList<>(0);

        public PredictionItem() {
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Long getSubjectId() {
            return subjectId;
        }

        public void setSubjectId(Long subjectId) {
            this.subjectId = subjectId;
        }

        public PredictionInputTypeEnum getPredictionInputType() {
            return predictionInputType;
        }

        public void setPredictionInputType(PredictionInputTypeEnum predictionInputType) {
            this.predictionInputType = predictionInputType;
        }

        public String getInputModel() {
            return inputModel;
        }

        public void setInputModel(String inputModel) {
            this.inputModel = inputModel;
        }

        public Long getParentSubjectId() {
            return parentSubjectId;
        }

        public void setParentSubjectId(Long parentSubjectId) {
            this.parentSubjectId = parentSubjectId;
        }

        public List<PredictionItem> getChildrenItem() {
            return childrenItem;
        }

        /**
         * This child tree is separate from the model's flat list. The model's queries read only
         * the flat list.
         */
        public void setChildrenItem(List<PredictionItem> childrenItem) {
            this.childrenItem = childrenItem;
        }
    }
}
