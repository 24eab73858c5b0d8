/*
 * Holds the live state of one vehicle, decoded from byte frames passed to onReceivedBytes, and
 * turns wheel rotations into speed and distance. The constructor picks a wheel constant from the
 * type and starts a one-second timer that adds to ridingTime while the last frame showed motion.
 * onReceivedBytes picks a frame layout by type, frame length and last byte, then fills the fields,
 * running rpm2spd and rotates2mileage after that frame's unit flag is set. Battery level comes
 * either from a frame byte or from an ADC table looked up through voltage2BatteryPercent and
 * binarySearch.
 */
package com.dorvonor.easyriding.data.model;

import android.util.Log;

import com.dorvonor.easyriding.utils.FormatUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class RndCar {
    /**
     * Mode as reported by 20-byte data frames; currentMode is set only from type -1 response
     * frames.
     */
    public int mode;
    int state;
    float speed;
    float mileage;
    int rpm;
    int voltageBit;
    /**
     * First non-zero totalRotates seen; it stays 0 and keeps being retried while frames report 0.
     */
    int startRotates;
    public int currentMode =0;
    float maxSpeed;
    /**
     * Left at 0 for types the constructor does not list, which makes speed end at 0 and mileage 0.
     */
    int diameter;
    int totalRotates;
    public boolean isImperialUnits =false;
    public boolean isCruised=true;
    public boolean isZeroStarted;
    /**
     * Set by each data frame when the corrected speed is above 3; the timer reads it to count
     * seconds.
     */
    boolean isRun =false;
    int batteryPercent;
    Disposable timer;
    float voltage;
    /**
     * Seconds counted while isRun was true, incremented on the main thread.
     */
    float ridingTime=0;
    public boolean isLocked;
    private final int type;

    public int getType() {
        return type;
    }

    public RndCar(int type) {
        this.type = type;
        switch (type){
            case -1:
            case 0:
            case 3:
                diameter=8168;
                break;
            case 1:
            case 2:
                diameter=8800;
                break;
        }
        timer= Observable.interval(1000, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    if (isRun) ridingTime++;
                });
    }
    /**
     * The interval keeps running and holding this object until this is called.
     */
    public void StopTimer(){
        timer.dispose();
    }
    public float getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * The first part is int arithmetic and truncates: with diameter 8168 and rpm 500,
     * 8168*500*60/10000 = 24504, plus 300 gives 24.804 metric, or about 15.41 after the 0.6214
     * imperial factor. With diameter 8800 the int product overflows for rpm above about 4067.
     */
    public float rpm2spd(int rpm){
        float spd;
        if (isImperialUnits){
            spd=(diameter*rpm*60/10000+300)/1000f*6214f/10000f;//含有300rpm的error算法误差补正
        }else{
            spd=(diameter*rpm*60/10000+300)/1000f;
        }
        return spd;
    }
    /**
     * Float math throughout, so nothing truncates: 10000 rotations at diameter 8168 give 8.168, or
     * about 5.08 imperial.
     */
    public float rotates2mileage(int rotates){
        float mileage;
        if (isImperialUnits){
            mileage=(float) rotates*diameter/10000f/1000f*6214f/10000f;//KM to mile
        }else{
            mileage=(float) rotates*diameter/10000f/1000f;
        }
        return mileage;
    }

    public void onReceivedBytes(byte[] bytes) {
        // The fixed 20-byte buffer lets indexes up to 19 be read; an input longer than 20 bytes
        // makes arraycopy throw.
        byte[] rev=new byte[20];
        System.arraycopy(bytes,0,rev,0,bytes.length);
        // Branch order matters: type 2 and 3 20-byte frames come here only when byte 19 is 0. With
        // any other byte 19 they fall through to the last branch, which reads the zero-start bit
        // the other way round and takes battery from byte 19.
        if (bytes.length==20&&bytes[19]==0&&(this.type==3||this.type==2)){//type 2/3 data frame
            int flags=FormatUtil.byteToInt(rev[14]);
            // Type 3 keeps its previous cruise value.
            if (this.type!=3)
            isCruised=(flags&4)>0;
            // Here bit 1 set means zero start is off, the opposite of the last branch.
            isZeroStarted=(flags&2)<=0;
            isLocked=(flags&16)>0;
            // The unit flag is set before the conversions below, so this frame's speed and mileage
            // use it.
            isImperialUnits=(flags&1)>0;
            state=FormatUtil.byteToInt(rev[4]);
            mode = FormatUtil.byteToInt(rev[5]);
                rpm = FormatUtil.bytesToInt(new byte[]{rev[6], rev[7]});
                Log.d("rpm","rpm: "+rpm);
                voltageBit = FormatUtil.bytesToInt(new byte[]{rev[8], rev[9]});
                // The raw value is in hundredths: 3650 becomes 36.5.
                voltage=(float) voltageBit /100;
                Log.d("voltageBit","voltageBit: "+voltageBit);
                totalRotates = FormatUtil.bytesToInt(new byte[]{rev[10], rev[11],rev[12],rev[13]});
                speed=rpm2spd(rpm);
                maxSpeed=rpm2spd(FormatUtil.bytesToInt(new byte[]{bytes[2],bytes[3]}));
            // Below 3 the speed drops by 0.3 and is clamped at 0, so isRun is judged on the
            // corrected value.
            if (speed<3)
                speed-=0.3;//可付算法误差补正
            if (speed<0)
                speed=0;
            if (mode==3&&maxSpeed>60)
                maxSpeed=60;
            isRun = speed > 3;
            batteryPercent=FormatUtil.byteToInt(rev[18]);
            mileage=rotates2mileage(totalRotates);
            if (startRotates==0)
                startRotates=totalRotates;
        }
        else if (bytes.length!=20&&bytes[bytes.length-1]==1&&(this.type==3||this.type==2)){
            // these frames are ignored
        }

        else if (bytes.length==20&&this.type==-1)
        {//接收格式
            // Type -1 reads straight from the frame with no flags byte; lock comes from bit 64 of
            // the state byte instead.
            state = FormatUtil.byteToInt(bytes[4]);//状态数据
            rpm = FormatUtil.bytesToInt(new byte[]{bytes[6], bytes[7]});//转速
            Log.d("rotatingSpeed",""+ rpm);
            Log.d("voltageBit",""+FormatUtil.bytesToInt(new byte[]{bytes[8], bytes[9]}));
            voltageBit= FormatUtil.bytesToInt(new byte[]{bytes[8], bytes[9]});//电压
            totalRotates = FormatUtil.bytesToInt(new byte[]{bytes[10], bytes[11],bytes[12],bytes[13]});//总转数
            speed=rpm2spd(rpm);
            maxSpeed=Math.round(rpm2spd(FormatUtil.bytesToInt(new byte[]{bytes[2],bytes[3]})));//历史最大速度
             // Here isRun is set before the 0.3 correction, and the correction also applies at
             // exactly 3.
             isRun = speed > 3;
            if (speed<=3)
                speed-=0.3;//可付算法误差补正
            if (speed<0)
                speed=0;
            // Battery percent is refreshed only when state is not 5 and speed is below 3;
            // otherwise the last value is kept.
            if (state!=5&&speed<3)//停车状态
                batteryPercent= (int) voltage2BatteryPercent(voltageBit);
             // Voltage here goes through calVol rather than being divided by 100.
             voltage=calVol(voltageBit);//电池电压
             mileage=rotates2mileage(totalRotates);
             if (startRotates==0)
                 startRotates=totalRotates;
             isLocked=(state&64)>0;
        }
        else if (bytes.length!=20&&this.type==-1)//Response
        {
            // Response frames need at least four bytes; when byte 0 is 241, byte 1 selects which
            // setting byte 3 reports.
            if (FormatUtil.byteToInt(bytes[0]) == 241 && FormatUtil.byteToInt(bytes[1]) == 17){
                currentMode =FormatUtil.byteToInt(bytes[3]);
                Log.d("ControlPresenter","Mode change to "+currentMode);
            }
            if (FormatUtil.byteToInt(bytes[0]) == 241 && FormatUtil.byteToInt(bytes[1]) == 6){
                // A value of 1 turns zero start off.
                isZeroStarted=FormatUtil.byteToInt(bytes[3]) !=1;
                Log.d("ControlPresenter","zero start change to "+FormatUtil.byteToInt(bytes[3]));
            }
            if (FormatUtil.byteToInt(bytes[0]) == 241 && FormatUtil.byteToInt(bytes[1]) == 19){
                Log.d("ControlPresenter","cruise change to "+FormatUtil.byteToInt(bytes[3]));
                isCruised=FormatUtil.byteToInt(bytes[3]) ==1;
            }
        }
        else if (bytes.length==20){//其他车型收到数据
            // Covers types 0 and 1, any unlisted type, and type 2 and 3 frames whose byte 19 is
            // not 0.
            int flags=FormatUtil.byteToInt(rev[14]);
            isCruised=(flags&4)>0;
            isZeroStarted=(flags&2)>0;
            isLocked=(flags&16)>0;
            isImperialUnits=(flags&1)>0;
            state=FormatUtil.byteToInt(rev[4]);
            mode = FormatUtil.byteToInt(rev[5]);
            rpm = FormatUtil.bytesToInt(new byte[]{rev[6], rev[7]});
            Log.d("rpm",""+rpm);
            voltageBit = FormatUtil.bytesToInt(new byte[]{rev[8], rev[9]});
            totalRotates = FormatUtil.bytesToInt(new byte[]{rev[10], rev[11],rev[12],rev[13]});
            speed=rpm2spd(rpm);
            maxSpeed=rpm2spd(FormatUtil.bytesToInt(new byte[]{bytes[2],bytes[3]}));
            if (speed<3)
                speed-=0.3;//可付算法误差补正
            if (speed<0)
                speed=0;
            // Mode 3 scales speed by 1.05 after the low-speed correction, so isRun sees the scaled
            // value, and fixes maxSpeed at 60 whatever the frame says.
            if (mode==3){
                speed*=1.05;
                maxSpeed=60;
            }
            isRun = speed > 3;
            // Battery comes from byte 19 here, but from byte 18 in the type 2 and 3 branch.
            batteryPercent=FormatUtil.byteToInt(rev[19]);
            mileage=rotates2mileage(totalRotates);
            if (startRotates==0)
                startRotates=totalRotates;
        }
    }

    private float calVol(int voltage) {
         // Linear map from the raw reading: 700 gives 37.45 + 0.2164 = 37.6664.
         return  voltage*0.0535f+0.2164f;
    }
    float voltage2BatteryPercent(int adcBit){
        //电压转adc分档
        double[] adco=new double[]{31.4,34.5,35.41,35.85,36.18,36.50,37.22,38.16,39.11,40.26,41.52};
        // Raw readings at 0, 10 and on up to 100 percent; they must stay ascending for
        // binarySearch.
        double[] percent0to100by10perStepOnAdc=new double[]{582,640,657,666,672,678,691,709,726,748,772};
        // Readings at or past either end clamp to 100 or 0, so the search below only sees values
        // strictly inside the table.
        if (adcBit>=percent0to100by10perStepOnAdc[10])
            return 100;
        if (adcBit<=percent0to100by10perStepOnAdc[0])
            return 0;
        int lastAdcNode=binarySearch(percent0to100by10perStepOnAdc,adcBit,0,10);
        // Linear interpolation inside the bracket: for 700 the search returns 6 (691 to 709), so
        // 60 + (700-691)/(709-691)*10 = 65.
        long percent= Math.round(lastAdcNode*10+((adcBit-percent0to100by10perStepOnAdc[lastAdcNode])/(percent0to100by10perStepOnAdc[lastAdcNode+1]-percent0to100by10perStepOnAdc[lastAdcNode]))*10f);
        Log.d("percent",""+percent);
        return percent;
    }
    /**
     * Returns the left index of the one-step interval holding findVal, or the index of an exact
     * match; it needs ascending data and leftIndex below rightIndex. For 700 over 0 to 10 it
     * narrows 0-10, 5-10, 5-7, 6-7 and returns 6.
     */
    int binarySearch(double[]resource,int findVal,int leftIndex,int rightIndex){
        int midIndex=(leftIndex+rightIndex)/2;
        if (rightIndex-leftIndex==1){
            return leftIndex;
        }
        if (resource[midIndex]>findVal){
            return binarySearch(resource,findVal,leftIndex,midIndex);
        }
        else if (resource[midIndex]<findVal){
            return binarySearch(resource,findVal,midIndex,rightIndex);
        }else{
            // An exact hit on 678 returns 5, which gives exactly 50 percent.
            return midIndex;
        }

    }
}
