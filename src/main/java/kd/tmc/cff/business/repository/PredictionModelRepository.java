/*
 * Loads a prediction model and turns its entry rows into PredictionItem objects. Items are indexed
 * by subject id in a first pass. A second pass attaches each item to the item of its parent
 * subject, so entry order does not matter. The model exposes a flat list containing every item.
 * The child lists are what PredictionRecordHelper uses to tell leaf subjects from parents.
 */
package kd.tmc.cff.business.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cff.business.dto.PredictionModelDTO;
import kd.tmc.cff.common.enums.PredictionInputTypeEnum;

/**
 * 预测模型仓库(cff_predictionmodel)，预测项挂在其上级科目的预测项下
 */
public class PredictionModelRepository {

    /**
     * 加载预测模型，模型不存在时返回null
     */
    public static PredictionModelDTO loadModel(Long modelId) {
        if (modelId == null) {
            return null;
        }
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache("cff_predictionmodel",
                new QFilter[]{new QFilter("id", "=", modelId)});
        if (modelObj == null) {
            return null;
        }
        PredictionModelDTO modelDTO = new PredictionModelDTO();
        modelDTO.setId(modelObj.getLong("id"));
        modelDTO.setSystemId(modelObj.getLong("bodysystem"));
        // Keyed by subject id. A repeated subject replaces the earlier item but keeps the earlier
        // insertion position.
        Map<Long, PredictionModelDTO.PredictionItem> itemMap = new LinkedHashMap<>();
        for (DynamicObject entry : modelObj.getDynamicObjectCollection("entryentity")) {
            PredictionModelDTO.PredictionItem item = new PredictionModelDTO.PredictionItem();
            item.setId(entry.getLong("id"));
            item.setSubjectId(entry.getLong("subject"));
            item.setPredictionInputType(PredictionInputTypeEnum.getEnum(entry.getString("inputtype")));
            item.setInputModel(entry.getString("inputmodel"));
            item.setParentSubjectId(entry.getLong("parentsubject"));
            item.setChildrenItem(new ArrayList<>());
            itemMap.put(item.getSubjectId(), item);
        }
        for (PredictionModelDTO.PredictionItem item : itemMap.values()) {
            // Items whose parent subject has no item in this model, such as top-level subjects,
            // get no parent link.
            PredictionModelDTO.PredictionItem parent = itemMap.get(item.getParentSubjectId());
            if (parent != null) {
                parent.getChildrenItem().add(item);
            }
        }
        // Holds children as well as roots, so iterating it visits every level of the model.
        List<PredictionModelDTO.PredictionItem> itemList = new ArrayList<>(itemMap.values());
        modelDTO.setPredictionItemList(itemList);
        return modelDTO;
    }
}
