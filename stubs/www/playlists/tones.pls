[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:18080/audio/bell.wav
Title1=Bell
Length1=1
File2=http://127.0.0.1:18000/
Title2=Tone radio relay
Length2=-1
Version=2
