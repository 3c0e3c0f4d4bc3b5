// Stand-in for the ANT Android SDK class com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc: written from this project's calls; not the real SDK.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AntPlusFitnessEquipmentPcc extends AntPlusCommonPcc {
    // Test hook: what the equipment was asked, by request method name, with the arguments except the receiver.
    public final Map<String, Object[]> requests = new ConcurrentHashMap<>();
    public IFitnessEquipmentStateReceiver fitnessEquipmentStateReceiver;
    public IGeneralFitnessEquipmentDataReceiver generalFitnessEquipmentDataReceiver;
    public ICalibrationResponseReceiver calibrationResponseReceiver;
    public IUserConfigurationReceiver userConfigurationReceiver;
    private final TrainerMethods trainerMethods = new TrainerMethods();
    private final BikeMethods bikeMethods = new BikeMethods();

    public static class CalibrationResponse {
    }

    public enum EquipmentType { }

    public enum EquipmentState { }

    public enum HeartRateDataSource { }

    public static class UserConfiguration {
        public BigDecimal userWeight;
        public BigDecimal bicycleWeight;
        public BigDecimal bicycleWheelDiameter;
        public BigDecimal gearRatio;
    }

    public interface IFitnessEquipmentStateReceiver {
        void onNewFitnessEquipmentState(long estTimestamp, EnumSet<EventFlag> eventFlags, EquipmentType equipmentType,
                EquipmentState equipmentState);
    }

    public interface IGeneralFitnessEquipmentDataReceiver {
        void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal elapsedTime,
                long accumulatedDistance, BigDecimal instantaneousSpeed, boolean virtualSpeed, int instantaneousHeartRate,
                HeartRateDataSource heartRateDataSource);
    }

    public interface ICalibrationResponseReceiver {
        void onNewCalibrationResponse(long estTimestamp, EnumSet<EventFlag> eventFlags, CalibrationResponse calibrationResponse);
    }

    public interface IRawTrainerDataReceiver {
        void onNewRawTrainerData(long estTimestamp, EnumSet<EventFlag> eventFlags, long accumulatedPower, int cadence,
                int instantaneousPower, long trainerStatus);
    }

    public interface IBikeDataReceiver {
        void onNewBikeData(long estTimestamp, EnumSet<EventFlag> eventFlags, int cadence, int instantaneousPower);
    }

    public interface ITargetPowerReceiver {
        void onNewTargetPower(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal targetPower);
    }

    public interface IUserConfigurationReceiver {
        void onNewUserConfiguration(long estTimestamp, EnumSet<EventFlag> eventFlags, UserConfiguration config);
    }

    public interface IBasicResistanceReceiver {
        void onNewBasicResistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal totalResistance);
    }

    public class TrainerMethods {
        public IRawTrainerDataReceiver rawTrainerDataReceiver;
        public IBasicResistanceReceiver basicResistanceReceiver;
        public ITargetPowerReceiver targetPowerReceiver;

        public void subscribeRawTrainerDataEvent(IRawTrainerDataReceiver receiver) {
            rawTrainerDataReceiver = receiver;
        }

        public void subscribeBasicResistanceEvent(IBasicResistanceReceiver receiver) {
            basicResistanceReceiver = receiver;
        }

        public void subscribeTargetPowerEvent(ITargetPowerReceiver receiver) {
            targetPowerReceiver = receiver;
        }
    }

    public class BikeMethods {
        public IBikeDataReceiver bikeDataReceiver;

        public void subscribeBikeDataEvent(IBikeDataReceiver receiver) {
            bikeDataReceiver = receiver;
        }

        public boolean requestSetBasicResistance(BigDecimal totalResistance, IRequestFinishedReceiver receiver) {
            return request("requestSetBasicResistance", receiver, totalResistance);
        }

        public boolean requestSetTargetPower(BigDecimal targetPower, IRequestFinishedReceiver receiver) {
            return request("requestSetTargetPower", receiver, targetPower);
        }

        public boolean requestSetWindResistance(BigDecimal windResistanceCoefficient, int windSpeed,
                BigDecimal draftingFactor, IRequestFinishedReceiver receiver) {
            return request("requestSetWindResistance", receiver, windResistanceCoefficient, windSpeed, draftingFactor);
        }

        public boolean requestSetTrackResistance(BigDecimal grade, BigDecimal rollingResistanceCoefficient,
                IRequestFinishedReceiver receiver) {
            return request("requestSetTrackResistance", receiver, grade, rollingResistanceCoefficient);
        }
    }

    /**
     * The searchProximityThreshold argument is ignored here, unlike the ANT+ plugin, which uses it
     * to limit the search. The equipment state receiver is only stored on the new object; this
     * stub never calls it.
     */
    public static PccReleaseHandle<AntPlusFitnessEquipmentPcc> requestNewOpenAccess(Context context, int deviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver, IFitnessEquipmentStateReceiver equipmentStateReceiver) {
        AntPlusFitnessEquipmentPcc pcc = new AntPlusFitnessEquipmentPcc();
        pcc.fitnessEquipmentStateReceiver = equipmentStateReceiver;
        return requestAccess(context, deviceNumber, DeviceType.FITNESS_EQUIPMENT, pcc, resultReceiver, stateReceiver);
    }

    public TrainerMethods getTrainerMethods() {
        return trainerMethods;
    }

    public BikeMethods getBikeMethods() {
        return bikeMethods;
    }

    public void subscribeGeneralFitnessEquipmentDataEvent(IGeneralFitnessEquipmentDataReceiver receiver) {
        generalFitnessEquipmentDataReceiver = receiver;
    }

    public void subscribeCalibrationResponseEvent(ICalibrationResponseReceiver receiver) {
        calibrationResponseReceiver = receiver;
    }

    public void subscribeUserConfigurationEvent(IUserConfigurationReceiver receiver) {
        userConfigurationReceiver = receiver;
    }

    public boolean requestCommonDataPage(CommonDataPage page, IRequestFinishedReceiver receiver) {
        return request("requestCommonDataPage", receiver, page);
    }

    public boolean sendManufacturerSpecificDataPage(int page, byte[] payload, IRequestFinishedReceiver receiver) {
        return request("sendManufacturerSpecificDataPage", receiver, page, payload.clone());
    }

    public boolean requestSetUserConfiguration(UserConfiguration config, IRequestFinishedReceiver receiver) {
        return request("requestSetUserConfiguration", receiver, config);
    }

    // Records the request and lets the equipment accept it later on the main looper.
    private boolean request(String name, IRequestFinishedReceiver receiver, Object... args) {
        requests.put(name, args);
        // Each request is answered with SUCCESS on the main looper, and the method returns true,
        // whatever the arguments. The ANT+ plugin instead sends the request to the equipment and
        // reports the status that comes back. So a request that the equipment fails or refuses
        // never shows up through this stub.
        new Handler(Looper.getMainLooper()).post(() -> receiver.onNewRequestFinished(RequestStatus.SUCCESS));
        return true;
    }

    @Override
    public void releaseAccess() {
        super.releaseAccess();
        fitnessEquipmentStateReceiver = null;
        generalFitnessEquipmentDataReceiver = null;
        calibrationResponseReceiver = null;
        userConfigurationReceiver = null;
        trainerMethods.rawTrainerDataReceiver = null;
        trainerMethods.basicResistanceReceiver = null;
        trainerMethods.targetPowerReceiver = null;
        bikeMethods.bikeDataReceiver = null;
    }
}
