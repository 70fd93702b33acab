/*
 * Pairs one dimension id with one member id, the unit from which dimension combinations are built.
 */
package kd.tmc.cff.business.dto.analysetpl;

/**
 * 维度组合中的一项：维度及其成员
 */
public class ChartSeriesEntryDimCombinaDTO {

    /**
     * 维度id
     */
    private Long dimId;

    /**
     * 维度成员id
     */
    private Long memberId;

    public ChartSeriesEntryDimCombinaDTO() {
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    /**
     * Both ids are boxed Long values and stay null when the input omits them.
     */
    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }
}
