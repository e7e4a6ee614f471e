-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="pt1:_GSsc::lazy"

t
-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="pt1:_GSsf"


-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="pt1:USra:0:RAp2:0:q1:value00"


-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="pt1:USra:0:RAp2:0:q1:value10"


-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="pt1:USra:0:RAp2:0:q1:value20"


-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="{{adf_comp_pt1USma0MAnt10pm1r10AP1at2_ATp1382333571575,pt1:USma:0:MAnt1:0:pm1:r1:0:AP1:at2:_ATp:soc1}}"

0
-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="{{adf_comp_pt1USma0MAnt10pm1r10AP1at3_ATp1382333571595,pt1:USma:0:MAnt1:0:pm1:r1:0:AP1:at3:_ATp:so1}}"

0
-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="{{adf_comp_pt1USma0MAnt10pm1r10AP1r30pc11382333571636,pt1:USma:0:MAnt1:0:pm1:r1:0:AP1:r3:0:pc1:soc1}}"

0
-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="{{adf_comp_pt1USma0MAnt10pm1r10AP1r30pc11382333571656,pt1:USma:0:MAnt1:0:pm1:r1:0:AP1:r3:0:pc1:soc2}}"

0
-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="org.apache.myfaces.trinidad.faces.FORM"

{{adf_input_pt1_UISform1,pt1:_UISform1}}
-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="javax.faces.ViewState"

{{adf_input_866h5nvkq,!-866h5nvkq}}
-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="event"

pt1:_UISlg1
-----------------------------7dd1f22ea0a6c
Content-Disposition: form-data; name="event.pt1:_UISlg1"

<m xmlns="http://oracle.com/richClient/comm"><k v="type"><s>action</s></k></m>
-----------------------------7dd1f22ea0a6c--
