/*
 * Stand-in for the device ROM's ext_proxy service, camera feature (pool code 3): camera list and
 * selection, the AI tracking switches, a pan/tilt/zoom position that the single-step control
 * codes move, and manual framing presets that store that position. Presets are reported as
 * "id-,-name-,-pan,tilt,zoom", a preset without a name as "@null".
 */
package com.fensarel.extproxy;

import com.fensarel.extmanager.camera.ICameraManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CameraService extends ICameraManager.Stub {
    public final HashMap<String, String> cameras = new HashMap<>();
    public String cameraId;
    public boolean innerCamera;
    public boolean cameraKilled;
    public boolean[] deviceState = new boolean[0];
    public int aiDoa;
    public int aiFrame;
    public int manualFrame;
    public int lastControl;
    /** Pan, tilt and zoom steps from the home position. */
    public final int[] position = new int[3];
    /** Preset id to {name, position}. */
    private final Map<String, String[]> presets = new LinkedHashMap<>();
    private String currentManual = "";
    private int nextId = 1;

    @Override
    public String getCameraId() {
        return cameraId;
    }

    @Override
    public boolean setAiDoaValue(int state) {
        aiDoa = state;
        return true;
    }

    @Override
    public int getAiDoaValue() {
        return aiDoa;
    }

    @Override
    public boolean setAiFrameValue(int state) {
        aiFrame = state;
        return true;
    }

    @Override
    public int getAiFrameValue() {
        return aiFrame;
    }

    @Override
    public Map getCameras() {
        return cameras;
    }

    @Override
    public void setCurrentCameraDevice(String cameraId) {
        this.cameraId = cameraId;
        cameraKilled = false;
    }

    @Override
    public boolean isInnerCamera() {
        return innerCamera;
    }

    @Override
    public boolean setManualFrameValue(int state) {
        manualFrame = state;
        return true;
    }

    @Override
    public int getManualFrameValue() {
        return manualFrame;
    }

    @Override
    public List<String> getManualList() {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, String[]> preset : presets.entrySet()) {
            String name = preset.getValue()[0];
            list.add(preset.getKey() + "-,-" + (name == null ? "@null" : name) + "-,-" + preset.getValue()[1]);
        }
        return list;
    }

    @Override
    public boolean[] getDeviceState() {
        return deviceState;
    }

    @Override
    public String addManual() {
        String id = String.valueOf(nextId++);
        presets.put(id, new String[]{null, positionValue()});
        return id;
    }

    @Override
    public void updateManual() {
        String[] preset = presets.get(currentManual);
        if (preset != null) {
            preset[1] = positionValue();
        }
    }

    @Override
    public void modifyManualName(String manual, String newName) {
        String[] preset = presets.get(manual);
        if (preset != null) {
            preset[0] = newName;
        }
    }

    @Override
    public void deleteManual(String id) {
        presets.remove(id);
        if (id.equals(currentManual)) {
            currentManual = "";
        }
    }

    @Override
    public void setManual(String id) {
        String[] preset = presets.get(id);
        if (preset != null) {
            currentManual = id;
            String[] steps = preset[1].split(",");
            for (int i = 0; i < position.length; i++) {
                position[i] = Integer.parseInt(steps[i]);
            }
        }
    }

    @Override
    public void resetManual() {
        currentManual = "";
        position[0] = position[1] = position[2] = 0;
    }

    @Override
    public String getCurrentManual() {
        return currentManual;
    }

    /**
     * A code is (direction << 16) | (action << 8) | group: group 2 pans (direction 3 left, 4 right)
     * or tilts (1 up, 2 down), group 3 zooms (1 in, 2 out); action 1 is a single step, 2 and 3 start
     * and stop a continuous move, which only is recorded here.
     */
    @Override
    public void setControl(int code) {
        lastControl = code;
        int direction = code >> 16;
        if ((code >> 8 & 0xff) != 1) {
            return;
        }
        if ((code & 0xff) == 3) {
            position[2] += direction == 1 ? 1 : -1;
        } else if (direction >= 3) {
            position[0] += direction == 4 ? 1 : -1;
        } else {
            position[1] += direction == 1 ? 1 : -1;
        }
    }

    @Override
    public void killCamera() {
        cameraKilled = true;
    }

    private String positionValue() {
        return position[0] + "," + position[1] + "," + position[2];
    }
}
