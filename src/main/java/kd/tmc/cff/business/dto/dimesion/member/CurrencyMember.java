/*
 * Currency dimension member that adds the id of the source currency it maps to.
 */
package kd.tmc.cff.business.dto.dimesion.member;

/**
 * 币别维度成员
 */
public class CurrencyMember extends DimMember {

    /**
     * 源币别id
     */
    private Long sourceId;

    public CurrencyMember() {
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }
}
