package com.calvetro.e3utils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Update check of the installed product through the p2 operations API. The installable unit is
 * looked up in the running program's own profile and updated from the repositories p2 knows. Where
 * the running program has no p2 agent or no profile holding the unit, nothing is reported. After
 * an installed update the workbench restarts, and the first check after it is skipped.
 */
public class P2Util {

	private static final String JUST_UPDATED = "justUpdated";

	public static void checkForUpdate(BundleContext bundleContext, String installableUnitId,
			IPreferenceStore preferenceStore) {
		if (preferenceStore.getBoolean(JUST_UPDATED)) {
			preferenceStore.setValue(JUST_UPDATED, false);
			return;
		}
		// Looked up by name: the p2 classes are loaded only when p2 is in the running program
		ServiceReference<?> reference = bundleContext.getServiceReference("org.eclipse.equinox.p2.core.IProvisioningAgent");
		if (reference == null) {
			return;
		}
		UpdateCheck.run((IProvisioningAgent) bundleContext.getService(reference), installableUnitId, preferenceStore);
	}

	private static class UpdateCheck {

		static void run(IProvisioningAgent agent, String installableUnitId, final IPreferenceStore preferenceStore) {
			IProfileRegistry registry = (IProfileRegistry) agent.getService(IProfileRegistry.SERVICE_NAME);
			IProfile profile = registry == null ? null : registry.getProfile(IProfileRegistry.SELF);
			if (profile == null) {
				return;
			}
			IQueryResult<IInstallableUnit> units = profile.query(QueryUtil.createIUQuery(installableUnitId), null);
			if (units.isEmpty()) {
				return;
			}
			final UpdateOperation operation = new UpdateOperation(new ProvisioningSession(agent), units.toUnmodifiableSet());
			Job job = new Job("Checking for updates") {
				protected IStatus run(IProgressMonitor monitor) {
					IStatus status = operation.resolveModal(monitor);
					if (status.getSeverity() == IStatus.ERROR) {
						return status;
					}
					if (status.getCode() != UpdateOperation.STATUS_NOTHING_TO_UPDATE && status.getSeverity() != IStatus.CANCEL) {
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), "Updates",
										"Updates are available. Install them now?")) {
									install(operation, preferenceStore);
								}
							}
						});
					}
					return Status.OK_STATUS;
				}
			};
			job.setSystem(true);
			job.schedule();
		}

		static void install(UpdateOperation operation, final IPreferenceStore preferenceStore) {
			ProvisioningJob provisioningJob = operation.getProvisioningJob(null);
			provisioningJob.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					if (event.getResult().isOK()) {
						preferenceStore.setValue(JUST_UPDATED, true);
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								PlatformUI.getWorkbench().restart();
							}
						});
					}
				}
			});
			provisioningJob.schedule();
		}
	}
}
