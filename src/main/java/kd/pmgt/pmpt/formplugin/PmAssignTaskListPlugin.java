/*
 * Customises the assigned-task list for the pmpt app. setFilter turns the filter panel's values
 * into query filters: a "creatorfilter" value picks a creator restriction, a "no colour"
 * risk-colour choice is rewritten, users who are neither super nor admin are limited to their
 * department orgs or permitted projects, and every query keeps only rows with relationtask 0 and
 * the assign-task source. beforePackageData caches the ids of each packaged page, and setFilter
 * alternates between the full build and a filter on those cached ids through the firstLoad
 * page-cache flag. The data provider adds deviation data to every page, and clicking a checked
 * task's name opens a read-only report view.
 */
package kd.pmgt.pmpt.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.pccs.placs.common.enums.RiskColorEnum;
import kd.pccs.placs.common.enums.StatusEnum;
import kd.pccs.placs.common.enums.TaskTypeEnum;
import kd.pccs.placs.common.utils.ext.MetaDataUtil;
import kd.pccs.placs.formplugin.AssignTaskListPlugin;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmpt.formplugin.utils.PmTaskBizHelper;

public class PmAssignTaskListPlugin extends AssignTaskListPlugin {
    public PmAssignTaskListPlugin() {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Takes the fourth common filter column (index 3) as the completion-status column; fewer
        // than four columns would throw IndexOutOfBoundsException.
        this.completionstatusFilter((CommonFilterColumn) commonFilterColumns.get(3));
    }

    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection rows = e.getPageData();
        if (rows.isEmpty()) {
            return;
        }
        // Primary keys are parsed from their string form, so numeric or string keys both become
        // Long; the JSON list is what setFilter later restores as an "id in" filter.
        List<Long> taskIds = rows.stream().map((o) -> {
            return Long.parseLong(o.getPkValue().toString());
        }).collect(Collectors.toList());
        this.getPageCache().put("taskIds", SerializationUtils.toJsonString(taskIds));
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so each fetched page is enriched before display; an empty
        // page is returned untouched and the helper is never called for it.
        args.setListDataProvider(new ListDataProvider() {
            public DynamicObjectCollection getData(int start, int size) {
                DynamicObjectCollection rows = super.getData(start, size);
                if (rows.isEmpty()) {
                    return rows;
                } else {
                    PmTaskBizHelper.setRowOverDays(rows, PmAssignTaskListPlugin.this.getAppId(), "realtimedeviation");
                    return rows;
                }
            }
        });
    }

    /**
     * Runs in two modes chosen by the firstLoad flag. When it is "true" and ids were cached by
     * beforePackageData, the filters are replaced by "id in cachedIds", the flag becomes "false"
     * and nothing else is added. Otherwise the full filter set is built and the flag is set back
     * to "true". So successive calls alternate, for example full, ids only, full.
     */
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filterList = e.getQFilters();
        String firstLoad = this.getPageCache().get("firstLoad");
        if (StringUtils.equals("true", firstLoad)) {
            String taskIdJson = this.getPageCache().get("taskIds");
            if (StringUtils.isNotEmpty(taskIdJson)) {
                this.getPrivateQFilters(taskIdJson, filterList);
                this.getPageCache().put("firstLoad", "false");
                return;
            }
        }

        // From here on a null list from the event is replaced with a fresh list, so filters added
        // below go into that new list.
        filterList = filterList == null ? new ArrayList() : filterList;
        String creatorFlag = "0";
        // The null check comes first because getBoolean returns a Boolean, and unboxing null would
        // throw. The OR path is only taken when the setting is on and exactly one combined filter
        // is present; every other case uses the AND path.
        if (null != ConfigurationUtil.getBoolean("orquery.enable") && ConfigurationUtil.getBoolean("orquery.enable") && filterList.size() == 1) {
            creatorFlag = this.getOrQueryFilters(filterList, creatorFlag);
        } else {
            creatorFlag = this.getAndQueryFilters(filterList, creatorFlag);
        }

        // Flag "1" keeps tasks created by the current user, "2" keeps tasks created by others, and
        // "0" or any other value adds no creator restriction.
        QFilter creatorFilter = null;
        if (creatorFlag.equals("2")) {
            creatorFilter = new QFilter("creator", "!=", RequestContext.get().getCurrUserId());
        } else if (creatorFlag.equals("1")) {
            creatorFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        }

        boolean superUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        QFilter orgFilter;
        List permOrgIds;
        // Super and admin users skip the org and project restriction entirely and only get the
        // creator filter, if one was chosen.
        if (!superUser && !adminUser) {
            String userId = RequestContext.get().getUserId();
            List<Long> chargeOrgs = UserServiceHelper.getUserDepartment(Long.parseLong(userId), true);
            List<Long> chargeOrgIds = new ArrayList();
            if (!chargeOrgs.isEmpty()) {
                // An empty department list leaves chargeOrgIds empty, so the mainorgofuser filter
                // matches nothing and only the project filter can let rows through.
                chargeOrgIds = OrgServiceHelper.getAllSubordinateOrgs(chargeOrgs, true);
            }

            orgFilter = new QFilter("mainorgofuser", "in", chargeOrgIds);
            permOrgIds = ProjectPermissionHelper.getAllPermOrgs(RequestContext.get().getUserId(), this.getView().getFormShowParameter().getAppId(), ((ListView)this.getView()).getBillFormId(), "view");
            IListView listView = (IListView)this.getView();
            String formId = listView.getBillFormId();
            boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
            Set<Long> projectIdList = ProjectTeamPermissionHelper.loadHasPermProjects(ProjectF7FilterHelper.getProjectQFilter(), isTeamPerm, true, RequestContext.get().getCurrUserId(), permOrgIds, this.getAppId(), formId);
            QFilter projectFilter = new QFilter("project", "in", projectIdList);
            // With no creator choice the org-or-project condition is added on its own; with a
            // creator choice it is attached to the creator filter instead.
            if (creatorFlag.equals("0")) {
                filterList.add(orgFilter.or(projectFilter));
            } else if ((creatorFlag.equals("2") || creatorFlag.equals("1")) && creatorFilter != null) {
                creatorFilter.and(orgFilter.or(projectFilter));
                filterList.add(creatorFilter);
            }
        } else if ((creatorFlag.equals("2") || creatorFlag.equals("1")) && creatorFilter != null) {
            filterList.add(creatorFilter);
        }

        // These two conditions are added for every user. If no tasksource record with the
        // assign-task number exists, the source restriction is simply not applied.
        filterList.add(new QFilter("relationtask", "=", 0));
        QFilter taskSourceFilter = new QFilter("number", "=", TaskTypeEnum.ASSIGNTASK.getValue());
        DynamicObject taskSource = QueryServiceHelper.queryOne(MetaDataUtil.getEntityId(this.getAppId(), "tasksource"), "id", new QFilter[]{taskSourceFilter});
        if (null != taskSource) {
            filterList.add(new QFilter("tasksource", "=", taskSource.getLong("id")));
        }

        this.getPageCache().put("firstLoad", "true");
    }

    /**
     * Handles a plain list of filters. If the risk-colour filter includes "no colour", it is
     * swapped for "colour not in every real colour" OR "colour in the other selected colours"; for
     * example a selection of {no colour, A} keeps rows with no real colour plus rows coloured A. A
     * single "no colour" value becomes just the "not in" part. Every "creatorfilter" entry is then
     * removed, since it is not a real field, and the last String value found is returned as the
     * flag.
     */
    public String getAndQueryFilters(List<QFilter> filterList, String creatorFlag) {
        Optional<QFilter> colorFilter = filterList.stream().filter(qFilter -> {
            return StringUtils.equalsIgnoreCase(qFilter.getProperty(), "riskcolor");
        }).findFirst();
        colorFilter.ifPresent((filter) -> {
            Object riskColor = filter.getValue();
            if (riskColor instanceof List) {
                Optional<?> nonColor = ((List<?>)riskColor).stream().filter((o) -> {
                    return Objects.equals(o, RiskColorEnum.NOCOLOR.getValue());
                }).findAny();
                if (nonColor.isPresent()) {
                    // Only the first riskcolor filter found is rewritten; the replacement is
                    // appended at the end of the list.
                    filterList.remove(colorFilter.get());
                    List<String> colors = Stream.of(RiskColorEnum.values()).filter((riskColorEnum) -> {
                        return !StringUtils.equalsIgnoreCase(RiskColorEnum.NOCOLOR.getValue(), riskColorEnum.getValue());
                    }).map(RiskColorEnum::getValue).collect(Collectors.toList());
                    List<?> selectedColors = ((List<?>)riskColor).stream().filter((o) -> {
                        return !Objects.equals(o, RiskColorEnum.NOCOLOR.getValue());
                    }).collect(Collectors.toList());
                    QFilter colorQFilter = new QFilter("riskcolor", "not in", colors);
                    colorQFilter.or(new QFilter("riskcolor", "in", selectedColors));
                    filterList.add(colorQFilter);
                }
            } else if (Objects.equals(riskColor, RiskColorEnum.NOCOLOR.getValue())) {
                filterList.remove(colorFilter.get());
                List<String> colors = Stream.of(RiskColorEnum.values()).filter((riskColorEnum) -> {
                    return !StringUtils.equalsIgnoreCase(RiskColorEnum.NOCOLOR.getValue(), riskColorEnum.getValue());
                }).map(RiskColorEnum::getValue).collect(Collectors.toList());
                QFilter colorQFilter = new QFilter("riskcolor", "not in", colors);
                filterList.add(colorQFilter);
            }

        });
        // An explicit iterator is used so entries can be removed while looping without
        // ConcurrentModificationException.
        Iterator<QFilter> iterator = filterList.iterator();

        while(iterator.hasNext()) {
            QFilter next = iterator.next();
            if (next.getProperty().equals("creatorfilter")) {
                if (next.getValue() instanceof String) {
                    creatorFlag = (String)next.getValue();
                }

                iterator.remove();
            }
        }

        return creatorFlag;
    }

    /**
     * Splits the single combined filter with recombine() and rebuilds it by joining the parts with
     * and(). Risk-colour parts get the same "no colour" rewrite as in getAndQueryFilters, and a
     * String "creatorfilter" part is left out and returned as the flag. The list is left holding
     * just the rebuilt filter, or nothing if every part was a creator flag.
     */
    public String getOrQueryFilters(List<QFilter> filterList, String creatorFlag) {
        QFilter qFilter = filterList.get(0);
        QFilter rebuiltFilter = null;
        QFilter[] filters = qFilter.recombine();

        for(int i = 0; i < filters.length; ++i) {
            QFilter filter = filters[i];
            if (filter.getProperty().equals("creatorfilter") && filter.getValue() instanceof String) {
                creatorFlag = (String)filter.getValue();
            } else if (StringUtils.equalsIgnoreCase(filter.getProperty(), "riskcolor")) {
                Object riskColor = filter.getValue();
                if (riskColor instanceof List) {
                    Optional<?> nonColor = ((List<?>)riskColor).stream().filter((o) -> {
                        return Objects.equals(o, RiskColorEnum.NOCOLOR.getValue());
                    }).findAny();
                    if (nonColor.isPresent()) {
                        List<String> colors = Stream.of(RiskColorEnum.values()).filter((riskColorEnum) -> {
                            return !StringUtils.equalsIgnoreCase(RiskColorEnum.NOCOLOR.getValue(), riskColorEnum.getValue());
                        }).map(RiskColorEnum::getValue).collect(Collectors.toList());
                        QFilter colorQFilter = new QFilter("riskcolor", "not in", colors);
                        List<?> selectedColors = ((List<?>)riskColor).stream().filter((o) -> {
                            return !Objects.equals(o, RiskColorEnum.NOCOLOR.getValue());
                        }).collect(Collectors.toList());
                        colorQFilter.or(new QFilter("riskcolor", "in", selectedColors));
                        rebuiltFilter = rebuiltFilter == null ? colorQFilter : rebuiltFilter.and(colorQFilter);
                    } else {
                        // Colour selection without "no colour": keep the original filter
                        rebuiltFilter = rebuiltFilter == null ? filter : rebuiltFilter.and(filter);
                    }
                } else if (Objects.equals(riskColor, RiskColorEnum.NOCOLOR.getValue())) {
                    List<String> colors = Stream.of(RiskColorEnum.values()).filter((riskColorEnum) -> {
                        return !StringUtils.equalsIgnoreCase(RiskColorEnum.NOCOLOR.getValue(), riskColorEnum.getValue());
                    }).map(RiskColorEnum::getValue).collect(Collectors.toList());
                    QFilter colorQFilter = new QFilter("riskcolor", "not in", colors);
                    rebuiltFilter = rebuiltFilter == null ? colorQFilter : rebuiltFilter.and(colorQFilter);
                } else {
                    rebuiltFilter = rebuiltFilter == null ? filter : rebuiltFilter.and(filter);
                }
            } else {
                rebuiltFilter = rebuiltFilter == null ? filter : rebuiltFilter.and(filter);
            }
        }

        filterList.clear();
        if (rebuiltFilter != null) {
            filterList.add(rebuiltFilter);
        }
        return creatorFlag;
    }

    /**
     * Discards whatever the panel produced and restricts the query to the ids cached from the
     * previous page package.
     */
    public void getPrivateQFilters(String taskIdJson, List<QFilter> filterList) {
        List<Long> taskIds = SerializationUtils.fromJsonStringToList(taskIdJson, Long.class);
        filterList.clear();
        filterList.add(new QFilter("id", "in", taskIds));
    }

    /**
     * The default handling runs first; only a click on the name field of a task whose status is
     * CHECKED is taken over, opening the reporttaskview form in view mode in a new main tab and
     * cancelling the default link action.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        ListView view = (ListView)this.getView();
        Object focusRowPkId = view.getFocusRowPkId();
        Map<String, Object> map = new HashMap();
        if (StringUtils.equalsIgnoreCase(fieldName, "name") && Objects.nonNull(focusRowPkId)) {
            DynamicObject task = BusinessDataServiceHelper.loadSingle(focusRowPkId, MetaDataUtil.getEntityId(this.getAppId(), "task"));
            if (null != task && StringUtils.equalsIgnoreCase(task.getString("status"), StatusEnum.CHECKED.getValue())) {
                map.put("formId", MetaDataUtil.getEntityId(this.getAppId(), "reporttaskview"));
                map.put("pkId", String.valueOf(focusRowPkId));
                FormShowParameter parameter = FormShowParameter.createFormShowParameter(map);
                parameter.setAppId(this.getAppId());
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(parameter);
                args.setCancel(true);
            }
        }

    }

    /**
     * A completionstatus custom parameter passed when the list is opened becomes the column's
     * default value; without it the column keeps its own defaults.
     */
    protected void completionstatusFilter(CommonFilterColumn filterColumn) {
        Object completionstatus = this.getView().getFormShowParameter().getCustomParam("completionstatus");
        if (completionstatus != null) {
            filterColumn.setDefaultValues(new Object[]{completionstatus});
        }

    }

    /**
     * Fixes the app id used to resolve entity ids through MetaDataUtil and to look up permissions.
     */
    public String getAppId() {
        return "pmpt";
    }
}
