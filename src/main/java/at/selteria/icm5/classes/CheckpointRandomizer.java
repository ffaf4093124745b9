package at.selteria.icm5.classes;

import android.content.Context;

import at.selteria.icm5.R;
import at.selteria.icm5.data.FacilityData;
import at.selteria.icm5.data.ProfileKeyData;
import at.selteria.icm5.functions.Interface;
import at.selteria.icm5.interfaces.IOnCallback;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

public class CheckpointRandomizer
{
    private Context context;

    private int maxRoomDistance = 3;
    private int amountOfRooms = 0;

    private int startingIndex;

    private int areaBegin;
    private int areaEnd;

    private List<FacilityManagementTree.Item> items;
    private List<FacilityManagementTree.Item> allRooms;
    private List<FacilityManagementTree.Item> filteredRooms;
    private List<FacilityManagementTree.Item> filteredCheckpoints;

    private FacilityData facilityData;

    private IOnCallback callback;

    public CheckpointRandomizer(Context context, FacilityData facilityData, List<FacilityManagementTree.Item> items, IOnCallback callback)
    {
        this.context = context;
        this.facilityData = facilityData;
        this.items = items;

        this.callback = callback;

        // Der maximale Raumabstand wird noch dynamisch gesetzt
        this.maxRoomDistance = ProfileKeyData.GetIntValue(
                this.context,
                "FM_RANDOMIZER_MAX_ROOM_DISTANCE",
                3
        );
    }

    public void execute()
    {
        // Wähle die Anzahl der Räume
        this.chooseAmountOfRooms();
    }

    /**
     * Auswahl, wie viele Räume angelegt werden sollen
     */
    private void chooseAmountOfRooms()
    {
        final ChooseHelper chooseHelper = new ChooseHelper();
        chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("10", "10"));
        chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("15", "15"));
        chooseHelper.addItem(new ChooseHelper.ChooseHelperItem("20", "20"));

        Interface.OpenSpinner(this.context, this.context.getResources().getString(R.string.choose_amount_of_rooms), chooseHelper.getCharSequence(), new IOnCallback()
        {
            @Override
            public void onCallback(Object... args)
            {
                int index = (int) args[0];
                ChooseHelper.ChooseHelperItem item = chooseHelper.getItem(index);
                if (item != null)
                {
                    amountOfRooms = Integer.parseInt(item.getIdent());
                    generateList();
                }
            }
        });
    }

    private void generateList()
    {
        // Finde alle, mit dem ausgesuchten Raum übergeordnet Räume
        makeListOfAllRelevantRooms();

        // Wähle einen Zufälligen Startraum, wird für die Grundlage der Bereichserrechnung benötigt
        calcStartingIndex();

        // Festlegen des Bereichs
        calcArea();

        // Wähle X Räume aus dem Bereich, die für die weitere Bearbeitung gelistet werden
        calcRoomList();

        // Finde alle Checkpoints zu den Räumen und bringe Sie in richtiger Reihenfolge
        // in je ein Array
        calcCheckpointList();

        // Erzeuge nun den langen Array in der richtigen Reihenfolge: Raum,
        // Checkpoint Raum Checkpoint
        Vector<FacilityManagementTree.Item> items = new Vector<>();

        for(FacilityManagementTree.Item room : this.filteredRooms)
        {
            items.add(room);

            for(FacilityManagementTree.Item checkpoint : this.filteredCheckpoints)
            {
                if(checkpoint.getCheckpointData().getFacilityId().longValue() == room.getFacilityData().getId())
                {
                    items.add(checkpoint);
                }
            }
        }

        this.callback.onCallback(items);

    }

    /**
     * Sammle alle Räume eines Parents
     */
    private void makeListOfAllRelevantRooms()
    {
        this.allRooms = new Vector<>();

        for(FacilityManagementTree.Item item : this.items)
        {
            if(item.getType().equals(FacilityManagementTree.ItemType.FACILITY) && item.getFacilityData().getMasterId() == this.facilityData.getId())
            {
                this.allRooms.add(item);
            }
        }
    }


    /**
     * Wähle irgendeinen Raum als Startpunkt. Vom Startpunkt geht es in beide Richtungen (auf
     * und abwärts) bis die maximale Raumabstände erreicht sind
     */
    private void calcStartingIndex()
    {
        int min = 0;
        int max = this.allRooms.size() - 1;

        Random rdm = new Random();
        this.startingIndex = max < min ? min : rdm.nextInt(max - min + 1) + min;
    }

    /**
     * Von Startpunkt ausgehen berechnet kommt die Definition der Reichsgröße.
     */
    private void calcArea()
    {
        int areaSize = this.amountOfRooms * this.maxRoomDistance;

        int half = areaSize / 2;

        this.areaBegin = this.startingIndex - half;
        this.areaEnd = this.areaBegin + areaSize;

        // Der Bereich darf nur 0 groß sein. Wird er kleiner wird die linke und rechte Seite erweitert
        if(this.areaBegin < 0)
        {
            this.areaEnd = this.areaEnd + (this.areaBegin * -1); // aus -5 wird 5
            this.areaBegin = 0;
        }
        else if(this.areaEnd > this.allRooms.size() - 1)
        {
            this.areaBegin = this.areaBegin - (this.areaEnd - (this.allRooms.size() - 1));
            this.areaEnd = this.allRooms.size() - 1;
        }

        // Der Bereich darf nicht kleiner als 0 und nicht größer als das Array.length - 1 sein
        if(this.areaBegin < 0)
            this.areaBegin = 0;
        if(this.areaEnd > this.allRooms.size() - 1)
            this.areaEnd = this.allRooms.size() - 1;
    }


    /**
     * Findet zufällig X Räume zwischen areaBegin und areaEnd
     * @param areaBegin
     * @param areaEnd
     * @param amount
     * @return
     */
    private Vector<Integer> getIndizes(int areaBegin, int areaEnd, int amount)
    {
        Vector<Integer> set = new Vector<>();

        Random rand = new Random();

        while (set.size() < amount)
        {
            int next = rand.nextInt(areaEnd - areaBegin + 1) + areaBegin;
            if (!set.contains(next))
            {
                set.add(next);
            }
        }
        Collections.sort(set);
        return set;
    }

    private void calcRoomList()
    {
        // Die Anzahl der Räume kann maximal der Bereich sein
        int amount = this.areaEnd - this.areaBegin + 1 < this.amountOfRooms ? this.areaEnd - this.areaBegin + 1 : this.amountOfRooms;

        // Erzeuge ein Array mit zufällig gewählten Positionen
        Vector<Integer> indexes = this.getIndizes(this.areaBegin, this.areaEnd, amount);
        this.filteredRooms = new Vector<>();
        for(Integer idx : indexes)
            this.filteredRooms.add(this.allRooms.get(idx));
    }

    private void calcCheckpointList()
    {
        this.filteredCheckpoints = new Vector<>();

        for(FacilityManagementTree.Item room : this.filteredRooms)
        {
            Vector<FacilityManagementTree.Item> checkpoints = getRoomCheckpoints(room);
            this.filteredCheckpoints.addAll(checkpoints);
        }
    }

    private Vector<FacilityManagementTree.Item> getRoomCheckpoints(FacilityManagementTree.Item facility)
    {
        Vector<FacilityManagementTree.Item> checkpoints = new Vector<>();
        for(FacilityManagementTree.Item item : this.items)
        {
            if(item.getType().equals(FacilityManagementTree.ItemType.CHECKPOINT) && item.getCheckpointData().getFacilityId().longValue() == facility.getFacilityData().getId())
                checkpoints.add(item);
        }

        return checkpoints;
    }
}
