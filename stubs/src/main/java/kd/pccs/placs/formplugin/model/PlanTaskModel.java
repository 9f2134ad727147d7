// Stand-in for the planning base module's plan task row model: only the members this project calls.
package kd.pccs.placs.formplugin.model;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/** One task row of the work hours list: id, completion status, project and plan type (planned dates not kept). */
public class PlanTaskModel {
    private Long id;
    private String completeStatus;
    private String project;
    private String planType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setPlanStartDate(Date planStartDate) {
    }

    public void setPlanEndDate(Date planEndDate) {
    }

    public String getCompleteStatus() {
        return completeStatus;
    }

    public void setCompleteStatus(String completeStatus) {
        this.completeStatus = completeStatus;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    /** The plan type as shown in the grid: main, department or special plan; any other code as it is. */
    public String getPlanTypeView() {
        if (planType == null) {
            return "";
        }
        switch (planType) {
            case "mainplan":
                return ResManager.loadKDString("主计划", "PlanTaskModel_0", "pccs-placs-formplugin", new Object[0]);
            case "deptplan":
                return ResManager.loadKDString("部门计划", "PlanTaskModel_1", "pccs-placs-formplugin", new Object[0]);
            case "specialplan":
                return ResManager.loadKDString("专项计划", "PlanTaskModel_2", "pccs-placs-formplugin", new Object[0]);
            default:
                return planType;
        }
    }
}
